/*
 * Daily alarm broadcast whose only work is to call DbUpdateHelper.scheduleUpdate again; schedule
 * sets that alarm.
 */
package callfilter.app.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import callfilter.app.update.DbUpdateHelper

/**
 * Daily alarm that puts the update job back where the system dropped it
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        DbUpdateHelper(context).scheduleUpdate()
    }

    companion object {
        /**
         * Set the daily alarm; the same PendingIntent replaces an alarm set before
         */
        fun schedule(context: Context) {
            // Every call uses the same request code 0 and the same explicit intent, so the
            // PendingIntent matches the earlier one and AlarmManager replaces the old alarm
            // instead of adding a second.
            val pendingIntent = PendingIntent.getBroadcast(context, 0,
                Intent(context, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // First fires about a day from now and then repeats daily, waking the device.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent)
        }
    }

}
