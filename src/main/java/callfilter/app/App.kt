/*
 * Schedules the periodic database update as soon as the application process starts.
 */
package callfilter.app

import android.app.Application
import callfilter.app.update.DbUpdateHelper

/**
 * Application start: schedules the main database update
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        DbUpdateHelper(this).scheduleUpdate()
    }

}
