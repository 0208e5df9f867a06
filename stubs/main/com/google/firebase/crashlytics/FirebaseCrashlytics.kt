// Stand-in for the FirebaseCrashlytics crash-reporting service, which the registries here don't
// serve: log and recordException write to android.util.Log, where a run can read them.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Writes both calls only to android.util.Log; real Crashlytics keeps them for crash reports
 * instead.
 */
class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.e("FirebaseCrashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
