/*
 * Sends log messages and exceptions to Firebase Crashlytics, fetching the shared instance on every
 * call.
 */
package ru.welsavia.sbervs.gateway

import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ExceptionLoggerGateway {

    fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    fun logException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /**
     * The four custom keys are set before recordException, so they are attached to this report.
     * Crashlytics also keeps them for later reports until they are overwritten.
     */
    fun customizeReport(throwable: Throwable, url: String, error: String) {
        FirebaseCrashlytics.getInstance().setCustomKey("url", url)
        FirebaseCrashlytics.getInstance().setCustomKey("error_message", error)
        FirebaseCrashlytics.getInstance().setCustomKey("device_model", Build.MODEL)
        FirebaseCrashlytics.getInstance().setCustomKey("android_version", Build.VERSION.RELEASE)
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
