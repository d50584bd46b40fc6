/*
 * Copies an event's data into a Bundle and logs it to Firebase Analytics under the event key. Only
 * String, Int, Boolean and Double values are accepted.
 */
package ru.welsavia.sbervs.analytics.delegates

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import ru.welsavia.sbervs.analytics.AnalyticsDelegate
import ru.welsavia.sbervs.analytics.AnalyticsEvent

class FirebaseAnalyticsDelegate(context: Context) : AnalyticsDelegate {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun sendEvent(event: AnalyticsEvent) {
        val bundle = Bundle()
        // Any other value type, such as Long or Float, throws here, before logEvent runs.
        event.eventData.forEach { (key, data) ->
            when (data) {
                is String -> bundle.putString(key, data)
                is Int -> bundle.putInt(key, data)
                is Boolean -> bundle.putBoolean(key, data)
                is Double -> bundle.putDouble(key, data)
                null -> throw NullPointerException("Data must not be null!")
                else -> throw IllegalArgumentException("Unknown data type: ${data::class.simpleName}")
            }
        }
        firebaseAnalytics.logEvent(event.eventKey, bundle)
    }
}
