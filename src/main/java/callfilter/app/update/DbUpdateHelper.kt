/*
 * Builds download URLs for the main database and its delta archive, schedules the periodic update
 * job, and keeps cached IP addresses for four hosts in the "Settings" preferences. The URL methods
 * first start background lookups through cacheNsLookup. They then probe candidate API hosts with
 * HEAD requests, resolving names through DnsResolver, which reads and writes the same preference
 * keys. The isSubscribed flag chooses the premium or plain archive name and the update interval.
 * The lookups are launched without waiting, so a probe that follows at once may still see the
 * previously cached address.
 */
package callfilter.app.update

import android.app.job.JobScheduler
import android.content.Context
import android.os.StrictMode
import android.text.format.DateUtils
import android.util.Log
import callfilter.app.jobs.UpdateJobScheduler
import callfilter.app.receivers.UpdateReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Helper for main database update inside application
 */
class DbUpdateHelper(val context: Context?) {

    /**
     * Refresh name servers
     */
    fun refreshNameServers(){

        // Each call pairs a host with the expiry and address keys that DnsResolver.lookup maps to
        // that same host; all four calls return at once and finish on IO threads.
        cacheNsLookup("main-host.example","nsDate","nsIp")

        cacheNsLookup("primary-host.example","nsApiDate","nsApiIp")

        cacheNsLookup("secondary-host.example","nsApi2Date","nsApi2Ip")

        cacheNsLookup("backup-host.example","nsApiSkDate","nsApiSkIp")

    }

    /**
     * Scheduling update
     */
    fun scheduleUpdate() {
        // prevent to start multiple ones
        if (context != null) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Stays true unless a pending job with id 89 exists, so repeated calls do not schedule
            // a duplicate job.
            var startScheduler = true
            for (job in jobScheduler.allPendingJobs) {
                if (job.id == 89) {
                    startScheduler = false
                    break
                }
            }

            if (startScheduler) {
                // time in hours
                val sharedPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                // Interval in hours: a subscriber gets the stored updateTime (24 if unset) and
                // anyone else a fixed 8, e.g. 8 * HOUR_IN_MILLIS = 28,800,000 ms passed to the
                // scheduler.
                val updateTime : Int = if (isSubscribed()) {
                    sharedPrefs?.getInt("updateTime", 24) ?: 24
                } else {
                    8
                }

                // start the job
                UpdateJobScheduler.schedule(context, updateTime * DateUtils.HOUR_IN_MILLIS)
            }
        }

        if (context != null) {
            // Runs whenever a context exists, even when the check above found the job already
            // pending.
            UpdateReceiver.schedule(context)
        }
    }

    /**
     * Get main DD data update url if user subscribed logic will be chosen
     *
     * @return the url
     */
    fun getMainDbUpdateUrl() : String {

        refreshNameServers()

        return if (isSubscribed()) {
            // user is premium
            "https://" + findReachableApiHost("/deltapremium.zip") + "/deltapremium.zip"
        } else {
            // non-premium
            "https://" + findReachableApiHost("/dddata.zip") + "/dddata.zip"
        }
    }

    /**
     * Get main DB url if user subscribed logic will be chosen
     *
     * @return the url
     */
    fun getMainDbUrl() : String {

        refreshNameServers()

        // Uses the same host choice as the delta URL; only the archive name differs,
        // mainpremium.zip for subscribers and iidata6.zip otherwise.
        return if (isSubscribed()) {
            // user is premium
            "https://" + findReachableApiHost("/mainpremium.zip") + "/mainpremium.zip"
        } else {
            // non-premium
            "https://" + findReachableApiHost("/iidata6.zip") + "/iidata6.zip"
        }
    }

    /**
     * Is user subscribed
     *
     * @return true / false
     */
    fun isSubscribed() : Boolean {
        val sharedPrefs = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // False when the context is null or the flag was never written.
        return sharedPrefs?.getBoolean("isSubscribed", false) ?: false
    }

    /**
     * Caching name server lookup
     */
    fun cacheNsLookup(dnsHostUrl : String, prefDate : String, prefIp : String) {

        // Runs in a new IO scope that nobody waits on, so the caller returns before the
        // preferences change.
        CoroutineScope(Dispatchers.IO).launch {
            val sharedPrefs = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            val cachedUntil = sharedPrefs?.getLong(prefDate, 0) ?: 0L
            val cachedIp = sharedPrefs?.getString(prefIp, "0") ?: "0"
            val now = System.currentTimeMillis()

            // Refresh when the cached entry expires within 24 hours or no address is cached.
            if (((now + DateUtils.DAY_IN_MILLIS) > cachedUntil) or (cachedIp == "0")) {
                Log.d("Callfilter", "!! Start ns helper: " + dnsHostUrl)
                // Starts from the cached address, so a failed lookup keeps the old value, or "0"
                // when none existed.
                var ipSave = cachedIp
                try {
                    val address: String? = withContext(Dispatchers.IO) {
                        InetAddress.getByName(dnsHostUrl)
                    }.hostAddress
                    ipSave = address ?: "0"
                } catch (e: Exception) {
                    Log.d("Callfilter", "DNS lookup exception: " + dnsHostUrl)
                }

                // Save data for a week
                val editor = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                // The expiry moves a week ahead even after a failed lookup, but a stored "0" still
                // forces a refresh on the next call. Example: an entry saved on day 0 expires on
                // day 7 and, because of the one-day margin above, is refreshed from day 6 on.
                editor?.putLong(prefDate, now + DateUtils.WEEK_IN_MILLIS)
                editor?.putString(prefIp, ipSave)
                editor?.apply()
            }
        }
    }

    // Pick a working API server for the given path.
    fun findReachableApiHost(api : String) : String {

        // Allow network operations on main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // With a null context no host is probed and the fixed fallback at the end is returned.
        if (context != null) {
            // Build the user agent
            val cc: String = Locale.getDefault().language + "-" + Locale.getDefault().country
            val sharedPreferences = context.getSharedPreferences("Security", Context.MODE_PRIVATE)
            // The id joins the stored security key to the locale tag, e.g. key abc with an English
            // US locale gives abc--en-US.
            val userId: String = (sharedPreferences?.getString("key", "") ?: "") + "--" + cc
            val userAgent = "CallFilter 1092 " + userId +
                    " (" + android.os.Build.BRAND + " " + android.os.Build.MODEL + ", API " + android.os.Build.VERSION.SDK_INT + ")"

            // Be a DNS client.
            val dnsResolver = DnsResolver(context)

            // Let the DNS resolve.
            val apiHosts = listOf(
                "primary-host.example:61980", "primary-host.example",
                "secondary-host.example:61980", "secondary-host.example",
                "backup-host.example", "backup-host.example:61980"
            )

            // Hosts are tried in list order: port 61980 comes before the default port for the
            // first two hosts, while the backup host tries the default port first.
            for (apiHost in apiHosts) {

                // HEAD asks only for the status. Each host gets a new client with a two-second
                // call limit, so six failing hosts can take about twelve seconds.
                val headRequest = Request.Builder().method("HEAD", null)
                    .header("User-Agent", userAgent)
                    .url("https://" + apiHost + api).build()

                // Fast timeouts
                val client: OkHttpClient = OkHttpClient.Builder().dns(dnsResolver)
                    .connectTimeout(1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(1000, TimeUnit.MILLISECONDS)
                    .readTimeout(1000, TimeUnit.MILLISECONDS)
                    .callTimeout(2000, TimeUnit.MILLISECONDS).build()

                // try to call the server
                Log.d("CallFilter", "Trying " + apiHost + "... " + "https://" + apiHost + api)
                try {
                    val response = client.newCall(headRequest).execute()

                    // debug
                    val status = response.code
                    val body = response.body?.string() ?: "0"
                    Log.d("Callfilter", "HTTP client: " + status.toString() + ", " + body)

                    // everything is ok here
                    if (status == 200) {
                        Log.d("CallFilter", apiHost + " SUCCESS!!!")
                        // The first host answering 200 is returned; any other status falls through
                        // to the next host.
                        return apiHost
                    }
                } catch (e: UnknownHostException) {
                    Log.d("CallFilter", apiHost + " not OK! UnknownHostException")
                } catch (e: ConnectException) {
                    Log.d("CallFilter", apiHost + " not OK! ConnectException")
                } catch (e: IOException) {
                    Log.d("CallFilter", apiHost + " not OK! IOException")
                } catch (e: Exception) {
                    // Every failure is only logged, so the loop moves on to the next host.
                    Log.d("CallFilter", apiHost + " not OK! Exception")
                }
            }
        }
        // Returned when no host answered 200 or the context is null, so callers always receive a
        // host string.
        return "primary-host.example:61980"
    }

}
