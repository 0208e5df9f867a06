/*
 * Posts the licence as a one-field form to the first reachable API host and records in Settings
 * whether the answer was 200. On an I/O failure it tries again through LicenceCheckTask.
 */
package callfilter.app.update

import android.content.Context
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Licence check against the licence server
 */
class LicenceHelper(private val context: Context) {

    /**
     * Send the licence and store whether the server accepts it; failed requests are tried again
     * up to attempt 3
     */
    fun verifyWithServer(attempt: Int, licenceKey: String, licenceValue: String) {
        val host = DbUpdateHelper(context).findReachableApiHost("/licence")
        val request = Request.Builder().url("https://$host/licence")
            .post(FormBody.Builder().add(licenceKey, licenceValue).build()).build()
        try {
            val status = OkHttpClient.Builder().dns(DnsResolver(context)).build()
                .newCall(request).execute().use { it.code }
            // Any other status, such as 403, stores false.
            context.getSharedPreferences("Settings", 0).edit()
                .putBoolean("isSubscribed", status == 200).apply()
        } catch (e: IOException) {
            // Only an IOException retries. Starting at 0, attempts 0 to 3 make four requests, and
            // if the last one fails isSubscribed keeps its old value.
            if (attempt < 3) LicenceCheckTask(this, licenceKey, licenceValue, attempt + 1).run()
        }
    }

}
