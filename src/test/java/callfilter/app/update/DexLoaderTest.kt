/*
 * Tests DexLoader's unzip and its class-loader hooks e, h and c, running against the stub library
 * classes.
 */
package callfilter.app.update

import callfilter.app.writeZip
import dalvik.system.PathClassLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class DexLoaderTest {

    @get:Rule
    val dir = TemporaryFolder()

    @Test
    fun unzipWritesEveryEntryUnderTarget() {
        // A folder entry and a file inside it check that nested paths land under the target.
        writeZip(dir.newFile("db.zip"), "d/" to "", "a.txt" to "first", "d/b.txt" to "second")
        val target = dir.newFolder("out").path + "/"
        DexLoader.unzip(dir.root.path + "/", "db.zip", target)
        assertEquals("first", File(target, "a.txt").readText())
        assertEquals("second", File(target, "d/b.txt").readText())
    }

    @Test
    fun unzipStopsAtEntryOutsideTargetAndReportsIt() {
        // The escaping entry comes first, and the test requires unzip to stop there, so the later
        // a.txt is never written.
        writeZip(dir.newFile("bad.zip"), "../x.txt" to "evil", "a.txt" to "first")
        val target = dir.newFolder("out").path + "/"
        DexLoader.unzip(dir.root.path + "/", "bad.zip", target)
        assertFalse(File(dir.root, "x.txt").exists())
        assertFalse(File(target, "a.txt").exists())
        // The IOException is seen through the FirebaseCrashlytics log tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.throwable is IOException })
    }

    @Test
    fun dexAndNativeFoldersJoinTheClassLoader() {
        val loader = PathClassLoader("", javaClass.classLoader)
        val dex = writeZip(dir.newFile("extra.jar"), "a.txt" to "first")
        // e must find the added jar among the loader's dex elements.
        assertTrue(DexLoader().e(loader, dex, dir.root, true))
        val lib = dir.newFile("libextra.so")
        DexLoader().h(loader, hashSetOf(dir.root))
        // h put the folder on the native path, so findLibrary maps extra to libextra.so there.
        assertEquals(lib.path, loader.findLibrary("extra"))
    }

    @Test
    fun makeDexElementsIsCalledOnThePathList() {
        val elements = arrayOf<Any>("element")
        // An object with a matching makeDexElements serves as the path list for c.
        val pathList = object {
            @Suppress("unused")
            fun makeDexElements(files: ArrayList<*>, optimized: File?, suppressed: ArrayList<*>) = elements
        }
        // assertSame shows that c returns the method's own array.
        assertSame(elements, DexLoader().c(pathList, ArrayList(), null, arrayListOf(dir.root)))
    }

}
