// Stand-in for the reflection helper of the app's bundled dex-loading library, which no registry
// serves: calls a hidden method name(type1, File, type3) on the target.
package androidx.activity

import java.io.File

object k {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T> g0(target: Any?, name: String, type1: Class<*>, arg1: Any?, arg2: File?,
               type3: Class<*>, arg3: Any?): T {
        var type: Class<*>? = target!!.javaClass
        while (type != null) {
            try {
                val method = type.getDeclaredMethod(name, type1, File::class.java, type3)
                method.isAccessible = true
                return method.invoke(target, arg1, arg2, arg3) as T
            } catch (e: NoSuchMethodException) {
                type = type.superclass
            }
        }
        throw NoSuchMethodException(name)
    }
}
