/*
 * Tests DbUpdateHelper's job interval, host choice and name-server refresh, and DnsResolver's
 * cache. They run on the Robolectric App, whose onCreate has already scheduled job 89.
 */
package callfilter.app.update

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Intent
import callfilter.app.pointHosts
import callfilter.app.receivers.UpdateReceiver
import callfilter.app.stubs.UpdateServer
import callfilter.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class DbUpdateHelperTest {

    @get:Rule
    val server = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val jobs = app.getSystemService(JobScheduler::class.java)!!
    private val settings = app.getSharedPreferences("Settings", 0)

    private fun interval() = jobs.getPendingJob(89)!!.intervalMillis

    @Test
    fun scheduleUpdateIntervalFollowsSubscription() {
        // At start, with no subscription, the job repeats every 8 hours (28800000 ms).
        assertEquals(8 * 3600000L, interval())
        settings.edit().putBoolean("isSubscribed", true).commit()
        DbUpdateHelper(app).scheduleUpdate()
        // scheduleUpdate leaves a pending job as it is, so the subscribed interval shows only
        // after cancel.
        assertEquals("a pending job is kept", 8 * 3600000L, interval())
        jobs.cancel(89)
        DbUpdateHelper(app).scheduleUpdate()
        // Subscribed: every 24 hours.
        assertEquals(24 * 3600000L, interval())
        jobs.cancel(89)
        // updateTime, in hours, wins over the subscription: 12 gives 43200000 ms.
        settings.edit().putInt("updateTime", 12).commit()
        DbUpdateHelper(app).scheduleUpdate()
        assertEquals(12 * 3600000L, interval())
        // The start plus three scheduleUpdate calls still leave a single alarm.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms.size)
    }

    @Test
    fun alarmPutsDroppedJobBack() {
        jobs.cancel(89)
        // Simulates the daily alarm broadcast.
        UpdateReceiver().onReceive(app, Intent(app, UpdateReceiver::class.java))
        assertNotNull(jobs.getPendingJob(89))
    }

    @Test
    fun firstHostAnswering200Wins() {
        File(server.root, "iidata6.zip").writeText("db")
        File(server.root, "deltapremium.zip").writeText("delta")
        UpdateServer(server.root).use {
            pointHosts(app, "127.0.0.2", "127.0.0.1")
            assertEquals("https://secondary-host.example:61980/iidata6.zip", DbUpdateHelper(app).getMainDbUrl())
            settings.edit().putBoolean("isSubscribed", true).commit()
            // With isSubscribed set, the update file becomes deltapremium.zip.
            assertEquals("https://secondary-host.example:61980/deltapremium.zip",
                DbUpdateHelper(app).getMainDbUpdateUrl())
            pointHosts(app, "127.0.0.2")
            // With every host unreachable, the URL falls back to the primary host, here with
            // mainpremium.zip, which is not served at all.
            assertEquals("https://primary-host.example:61980/mainpremium.zip", DbUpdateHelper(app).getMainDbUrl())
        }
    }

    @Test
    fun dnsResolverUsesCacheUntilExpiry() {
        val resolver = DnsResolver(app)
        pointHosts(app, "127.0.0.5")
        assertEquals("127.0.0.5", resolver.lookup("primary-host.example").single().hostAddress)
        // An expiry of 1 ms after the epoch makes the cached entry stale.
        settings.edit().putLong("nsApiDate", 1).commit()
        // A stale API entry is not used: the lookup throws instead.
        assertThrows(UnknownHostException::class.java) { resolver.lookup("primary-host.example") }
        // Other names are looked up and cached under nsIp, with an expiry about a week ahead.
        assertEquals("127.0.0.1", resolver.lookup("localhost").single().hostAddress)
        assertEquals("127.0.0.1", settings.getString("nsIp", "0"))
        assertTrue(settings.getLong("nsDate", 0) > System.currentTimeMillis() + 6 * 86400000L)
    }

    @Test
    fun failedNameServerLookupKeepsOldAddressForAWeek() {
        settings.edit().putString("nsApiIp", "127.0.0.9").putLong("nsApiDate", 1).commit()
        // The refresh runs in the background, hence the waitFor on both dates.
        DbUpdateHelper(app).refreshNameServers()
        val weekAhead = System.currentTimeMillis() + 6 * 86400000L
        waitFor { listOf("nsApiDate", "nsApi2Date").all { settings.getLong(it, 0) > weekAhead } }
        assertEquals("127.0.0.9", settings.getString("nsApiIp", null))
        // A key that had no address before is stored as "0".
        assertEquals("0", settings.getString("nsApi2Ip", null))
        assertTrue(settings.getLong("nsApiDate", 0) > weekAhead)
        assertTrue(settings.getLong("nsApi2Date", 0) > weekAhead)
    }

}
