/*
 * Stand-in for Firebase Crashlytics (crash reporting), which no registry here serves: it writes
 * what the app reports to the log instead of sending it.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recorded exception", throwable)
    }

    fun setUserId(identifier: String) {
        Log.i(TAG, "user id $identifier")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
