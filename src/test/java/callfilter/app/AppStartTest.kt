/*
 * Checks the start path end to end. Once Robolectric creates App, job 89 must be pending and the
 * single alarm must target UpdateReceiver. The update job, run against UpdateServer, must then
 * unpack the served archive into filesDir.
 */
package callfilter.app

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import callfilter.app.jobs.UpdateJobScheduler
import callfilter.app.receivers.UpdateReceiver
import callfilter.app.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The start: the app comes up in Robolectric, then runs its update job against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @get:Rule
    val server = TemporaryFolder()

    @Test
    fun startSchedulesUpdateAndJobUnpacksArchive() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertNotNull(app.getSystemService(JobScheduler::class.java)!!.getPendingJob(89))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms.single()
        assertEquals(UpdateReceiver::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)

        // The job downloads whatever getMainDbUpdateUrl names, so this test needs that name to be
        // dddata.zip on an unsubscribed start.
        writeZip(File(server.root, "dddata.zip"), "a.txt" to "first", "b.txt" to "second")
        // All API host names then resolve to the local UpdateServer.
        pointHosts(app, "127.0.0.1")
        UpdateServer(server.root).use {
            val job = Robolectric.buildService(UpdateJobScheduler::class.java).create().get()
            // onStartJob returns at once and jobFinished comes later from the IO coroutine, hence
            // the wait and the check after it.
            job.onStartJob(null)
            waitFor { shadowOf(job).isJobFinished }
            assertTrue(shadowOf(job).isJobFinished)
        }
        assertEquals("first", File(app.filesDir, "a.txt").readText())
        assertEquals("second", File(app.filesDir, "b.txt").readText())
    }

}
