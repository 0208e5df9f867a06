// Stand-in for the native-library installer of the app's bundled dex-loading library, which no
// registry serves: adds native library folders to the class loader's native library path.
package a1

import dalvik.system.BaseDexClassLoader
import q4.n0_2
import java.util.HashSet

object e_2 {
    @JvmStatic
    fun F(loader: ClassLoader, nativeLibraryDirs: HashSet<Any?>, n0: n0_2) {
        (loader as BaseDexClassLoader).addNativePath(nativeLibraryDirs.map { it.toString() })
    }
}
