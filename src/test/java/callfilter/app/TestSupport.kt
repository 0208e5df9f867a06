/*
 * Helpers for the Robolectric tests: they seed cached host addresses, build zip archives and poll
 * for background work.
 */
package callfilter.app

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Points the name-server cache of the API hosts at the given addresses for a week. */
fun pointHosts(context: Context, primary: String, secondary: String = primary, backup: String = primary) {
    // 604800000 ms is 7 × 24 × 3600 × 1000, one week; the Date keys hold expiry times.
    val weekAhead = System.currentTimeMillis() + 604800000L
    // commit, unlike apply, writes before returning, so the code run next reads these values.
    context.getSharedPreferences("Settings", 0).edit()
        .putString("nsApiIp", primary).putLong("nsApiDate", weekAhead)
        .putString("nsApi2Ip", secondary).putLong("nsApi2Date", weekAhead)
        .putString("nsApiSkIp", backup).putLong("nsApiSkDate", weekAhead).commit()
}

/** Writes a zip of the given entries; a name ending in "/" is a folder. */
fun writeZip(file: File, vararg entries: Pair<String, String>): File {
    ZipOutputStream(file.outputStream()).use { zip ->
        for ((name, text) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return file
}

/** Waits up to 20 s for a condition that background work makes true. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    // Returns after 20 s even while the condition is still false, so callers must assert the
    // condition themselves.
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
}
