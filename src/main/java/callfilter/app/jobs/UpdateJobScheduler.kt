/*
 * Runs the periodic main-database update as a JobScheduler job. schedule registers id 89 for any
 * network. Each run gets the URL from DbUpdateHelper and fetches it over OkHttp, with DnsResolver
 * doing the host lookups. It then unpacks the saved archive into filesDir through DexLoader.unzip.
 * The work runs on an IO coroutine that ends every run with jobFinished.
 */
package callfilter.app.jobs

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import callfilter.app.update.DbUpdateHelper
import callfilter.app.update.DexLoader
import callfilter.app.update.DnsResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Job (id 89) that downloads and unpacks the main database update
 */
class UpdateJobScheduler : JobService() {

    /**
     * Returning true keeps the job open after this method returns, until jobFinished below.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            val url = DbUpdateHelper(this@UpdateJobScheduler).getMainDbUpdateUrl()
            // The last path segment names the saved file: a URL ending in /deltapremium.zip gives
            // deltapremium.zip, written first as deltapremium.zip.part.
            val name = url.substringAfterLast('/')
            val dir = filesDir.path + "/"
            try {
                val client = OkHttpClient.Builder().dns(DnsResolver(this@UpdateJobScheduler)).build()
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        // Downloaded aside first, so a broken download leaves the files as they were.
                        val part = File(dir + name + ".part")
                        part.outputStream().use { response.body!!.byteStream().copyTo(it) }
                        part.renameTo(File(dir + name))
                        // Unpacks into the same folder the archive sits in.
                        DexLoader.unzip(dir, name, dir)
                    }
                }
            } catch (e: IOException) {
                Log.d("CallFilter", "Update download failed: $url")
            }
            // Reached after success, after a non-2xx answer and after a caught IOException alike;
            // false asks for no retry, so a failed run waits for the next period.
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {
        /**
         * Schedule the update job every intervalMs
         */
        fun schedule(context: Context, intervalMs: Long) {
            val job = JobInfo.Builder(89, ComponentName(context, UpdateJobScheduler::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(intervalMs)
                .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }
    }

}
