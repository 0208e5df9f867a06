/*
 * Tests LicenceCheckTask with LicenceHelper. A refusal from UpdateServer clears the subscription,
 * while an unreachable host leaves it as it was after every retry.
 */
package callfilter.app.update

import callfilter.app.pointHosts
import callfilter.app.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LicenceCheckTaskTest {

    @get:Rule
    val server = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", 0)

    @Test
    fun refusedLicenceEndsUnsubscribed() {
        settings.edit().putBoolean("isSubscribed", true).commit()
        pointHosts(app, "127.0.0.1")
        UpdateServer(server.root).use {
            // UpdateServer answers every /licence request with 403, which is stored as false.
            LicenceCheckTask(LicenceHelper(app), "key", "value", 0).run()
        }
        assertFalse(settings.getBoolean("isSubscribed", true))
    }

    @Test
    fun unreachableServerLeavesSettingAfterRetries() {
        settings.edit().putBoolean("isSubscribed", true).commit()
        pointHosts(app, "127.0.0.2")
        LicenceCheckTask(LicenceHelper(app), "key", "value", 0).run()
        assertTrue(settings.getBoolean("isSubscribed", false))
        // One Trying line for each of attempts 0, 1, 2 and 3 gives four.
        assertEquals("attempts 0 to 3", 4, ShadowLog.getLogsForTag("CallFilter")
            .count { it.msg.startsWith("Trying primary-host.example:61980") })
    }

}
