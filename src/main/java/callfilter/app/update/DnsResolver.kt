/*
 * Resolves hostnames for OkHttp from addresses cached in the "Settings" preferences, using the
 * same key pairs that DbUpdateHelper.cacheNsLookup fills. A cached address is used while its
 * expiry is still ahead. Otherwise the system resolver is asked and its result is stored for a
 * week.
 */
package callfilter.app.update

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import okhttp3.Dns
import java.net.InetAddress

/**
 * Own name server resolver
 *
 */
class DnsResolver(private val context: Context) : Dns {

    /**
     * Own look up
     * @param hostname hostname to resolve
     * @return the address
     */
    override fun lookup(hostname: String): List<InetAddress> {
        Log.d("CallFilter", "DNS lookup for host $hostname")

        val sharedPrefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // These defaults apply to any hostname not matched below.
        var prefDate = "nsDate"
        var prefIp = "nsIp"
        // OkHttp passes the hostname without the port, so primary-host.example and
        // primary-host.example:61980 share one cache pair.
        when (hostname) {
            "primary-host.example" ->{
                prefDate = "nsApiDate"
                prefIp = "nsApiIp"
            }
            "secondary-host.example" ->{
                prefDate = "nsApi2Date"
                prefIp = "nsApi2Ip"
            }
            "backup-host.example" ->{
                prefDate = "nsApiSkDate"
                prefIp = "nsApiSkIp"
            }
            "main-host.example" ->{
                prefDate = "nsDate"
                prefIp = "nsIp"
            }
        }

        // get data from shared preferences
        val cachedUntil = sharedPrefs?.getLong(prefDate, 0) ?: 0
        val cachedIp = sharedPrefs?.getString(prefIp, "0") ?: "0"
        val date = System.currentTimeMillis()

        // Unlike cacheNsLookup there is no one-day margin: the cached address is used right up to
        // its expiry.
        return if ((cachedIp != "0") and (date < cachedUntil)) {
            // take from sharred preferences
            val address = InetAddress.getByName(cachedIp)
            Log.d("CallFilter", "DNSc: $hostname $cachedIp")
            listOf(address)
        } else {
            // ask name servers
            val address = InetAddress.getByName(hostname)

            // save to shared preferences
            val editor = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            // Record the time in ms for a week.
            editor?.putLong(prefDate, System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS)
            // Stored only after getByName succeeds; a failed lookup throws UnknownHostException to
            // OkHttp, and the host probe in DbUpdateHelper catches it.
            editor?.putString(prefIp, address.hostAddress)
            editor?.apply()
            Log.d("CallFilter", "DNSr: $hostname $cachedIp")

            listOf(address)
        }

    }

}
