/*
 * Supplies class-loader hooks through its one-letter interface methods, plus a companion unzip
 * that extracts an archive. Each hook only forwards its arguments to another helper: e adds two x
 * instances and the string "path", h adds an n0_2 instance, and c passes pathList, the name
 * makeDexElements and class/value pairs to k.g0. unzip checks every entry against a base directory
 * before writing and stops at the first entry that would land outside it.
 */
package callfilter.app.update

import a1.e_2
import androidx.activity.k
import com.google.firebase.crashlytics.FirebaseCrashlytics
import m3.c_2
import p4.b_2
import q4.j0_2
import q4.n0_2
import q4.t_2
import q4.w_2
import q4.x
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Loads dex file
 */
class DexLoader : j0_2, w_2, t_2{
    override fun e(pathClassLoader: ClassLoader, loadDex: File, fileDir: File, createNewOnFailed: Boolean): Boolean =
        c_2.c(pathClassLoader, loadDex, fileDir, createNewOnFailed, x(), "path", x())

    override fun h(pathClassLoader: ClassLoader, nativeLibraryDirs: HashSet<Any?>) =
        e_2.F(pathClassLoader, nativeLibraryDirs, n0_2())

    override fun c(pathList: Any?, suppressedExceptions: ArrayList<IOException>,
                    optimizedDirectory: File?, zipElements: ArrayList<File>): Array<Any>? =
        k.g0<Array<Any>?>(
            pathList, "makeDexElements",
            ArrayList::class.java, suppressedExceptions,
            optimizedDirectory,
            ArrayList::class.java, zipElements
        )

    override fun a(): Any? = b_2()

    companion object{
        // unzip
        fun unzip(path : String, zipname : String, targetDir : String) {
            var zis: ZipInputStream? = null
            try {
                val fis = FileInputStream(path + zipname)
                zis = ZipInputStream(BufferedInputStream(fis))
                val buffer = ByteArray(1024)
                // This is the base for the escape check: "." for an empty target, the target
                // itself when it ends with a separator, otherwise its parent, because entry names
                // are appended directly. E.g. target /data/out_ with entry a.dex writes
                // /data/out_a.dex, which is checked against /data.
                val baseDir = File(targetDir.ifEmpty { "." }).let {
                    if (targetDir.isEmpty() || targetDir.endsWith(File.separator)) it
                    else it.parentFile ?: File(".")
                }.canonicalFile
                var zipEntry: ZipEntry?
                while (zis.nextEntry.also { zipEntry = it } != null) {
                    val filename = zipEntry?.name ?: ""
                    // Rejects names such as ../x that canonicalize outside the base; the
                    // IOException is caught below, so entries already written stay on disk.
                    if (!isInsideDir(baseDir, File("$targetDir$filename"))) {
                        throw IOException("Zip entry outside of target directory: $filename")
                    }
                    if (zipEntry!!.isDirectory) {
                        File("$targetDir$filename").mkdirs()
                    } else {
                        // Copies the entry in 1024-byte chunks until read returns -1 at the end of
                        // the entry.
                        FileOutputStream("$targetDir$filename").use { outputStream ->
                            var readBytes = zis.read(buffer)
                            while (readBytes != -1) {
                                outputStream.write(buffer, 0, readBytes)
                                readBytes = zis.read(buffer)
                            }
                        }
                        zis.closeEntry()
                    }
                }
                zis.close()
            } catch (ioe: IOException) {
                // Only IOException is reported to Crashlytics and swallowed, so the caller gets no
                // sign of failure.
                FirebaseCrashlytics.getInstance().log("This is the unpackZip func exception!")
                FirebaseCrashlytics.getInstance().log("ZIP: $zipname")
                FirebaseCrashlytics.getInstance().recordException(ioe)
            } finally {
                // Closes the stream when an exception skipped the close inside the try.
                zis?.close()
            }
        }

        private fun isInsideDir(baseDir: File, file: File): Boolean {
            // baseDir is already canonical, so its path is compared directly with the canonical
            // entry path.
            val basePath = baseDir.path
            val filePath = file.canonicalPath
            // Adding the separator stops a sibling such as /data2 from matching the base /data by
            // plain prefix.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            return filePath == basePath || filePath.startsWith(prefix)
        }

    }

}
