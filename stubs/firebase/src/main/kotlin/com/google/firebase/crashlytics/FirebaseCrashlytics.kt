// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): only the members this app calls; logs, sends nothing.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val customKeys = LinkedHashMap<String, String>()

    /**
     * Crashlytics keeps these messages for its next report, but this stub only writes them to
     * Logcat.
     */
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @Synchronized
    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    @Synchronized
    fun recordException(throwable: Throwable) {
        Log.e(TAG, "non-fatal, keys $customKeys", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
