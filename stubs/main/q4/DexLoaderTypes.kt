// Stand-in for the interfaces and plain classes of the app's bundled dex-loading library, which
// no registry serves: just the members DexLoader overrides or creates.
package q4

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashSet

interface j0_2 {
    fun e(pathClassLoader: ClassLoader, loadDex: File, fileDir: File, createNewOnFailed: Boolean): Boolean
}

interface w_2 {
    fun h(pathClassLoader: ClassLoader, nativeLibraryDirs: HashSet<Any?>)
}

interface t_2 {
    fun c(pathList: Any?, suppressedExceptions: ArrayList<IOException>,
          optimizedDirectory: File?, zipElements: ArrayList<File>): Array<Any>?

    fun a(): Any?
}

class x

class n0_2
