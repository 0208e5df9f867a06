// Stand-in for the dex installer of the app's bundled dex-loading library, which no registry
// serves: adds a dex file to the class loader Android hands in.
package m3

import dalvik.system.BaseDexClassLoader
import java.io.File

object c_2 {
    @JvmStatic
    fun c(loader: ClassLoader, dexFile: File, optimizedDir: File, createNewOnFailed: Boolean,
          x1: Any?, fieldName: String, x2: Any?): Boolean {
        if (loader !is BaseDexClassLoader) return false
        loader.addDexPath(dexFile.path)
        val pathList = field(BaseDexClassLoader::class.java, "pathList").get(loader)
        val elements = field(pathList.javaClass, "dexElements").get(pathList) as Array<*>
        return elements.any { it != null && field(it.javaClass, fieldName).get(it) == dexFile }
    }

    private fun field(type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }
}
