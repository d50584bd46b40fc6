/*
 * Persists three feedback values in SharedPreferences: the count of viewed materials, a start
 * timestamp, and a feedback-sent flag. Each value is mirrored in a BehaviorRelay, so subscribers
 * receive the current value at once. Writes go to the preferences first and are then pushed to the
 * matching relay.
 */
package ru.welsavia.sbervs.gateway

import android.content.SharedPreferences
import androidx.core.content.edit
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable

class FeedbackGateway(private val sharedPreferences: SharedPreferences) {

    private val viewedDocumentsCount = BehaviorRelay.createDefault(getViewedDocumentsCount())
    /**
     * This value is a snapshot taken at construction and on each reset, and it does not advance on
     * its own. On a first launch the timestamp is missing, getStartTimestamp falls back to now,
     * and the value is about 0.
     */
    private val millisSinceStart = BehaviorRelay.createDefault(calculateMillisSinceStart())
    private val isFeedbackSent = BehaviorRelay.createDefault(isFeedbackSent())

    /**
     * This block runs after the relay initializers, so on a first launch it stores the start
     * timestamp and re-emits the count and elapsed time.
     */
    init {
        if (!sharedPreferences.contains(START_TIMESTAMP_KEY)) resetGatewayToDefault()
    }

    fun getMaterialsCountObservable(): Observable<Int> = viewedDocumentsCount.hide()

    fun getMillisSinceStartObservable(): Observable<Long> = millisSinceStart.hide()

    fun isFeedbackSentObservable(): Observable<Boolean> = isFeedbackSent.hide()

    /**
     * Counting stops once feedback is sent. For example, a stored 3 becomes 4, and 4 is then
     * emitted.
     */
    fun increaseCounter() {
        if (!isFeedbackSent()) {
            val currentValue = getViewedDocumentsCount()
            val newValue = currentValue + 1
            sharedPreferences.edit { putInt(VIEWED_MATERIALS_COUNT_KEY, newValue) }

            viewedDocumentsCount.accept(newValue)
        }
    }

    fun resetGatewayToDefault() {
        sharedPreferences.edit { putInt(VIEWED_MATERIALS_COUNT_KEY, 0) }
        sharedPreferences.edit { putLong(START_TIMESTAMP_KEY, System.currentTimeMillis()) }

        viewedDocumentsCount.accept(0)
        millisSinceStart.accept(calculateMillisSinceStart())
    }

    fun setFeedbackSent() {
        // The reset runs first, so the count drops to 0 and the timer restarts before the flag is
        // stored and emitted.
        resetGatewayToDefault()
        sharedPreferences.edit { putBoolean(FEEDBACK_SENT_FLAG_KEY, true) }
        isFeedbackSent.accept(true)
    }

    private fun isFeedbackSent() = sharedPreferences.getBoolean(FEEDBACK_SENT_FLAG_KEY, false)

    private fun getViewedDocumentsCount() = sharedPreferences.getInt(VIEWED_MATERIALS_COUNT_KEY, 0)

    private fun getStartTimestamp() = sharedPreferences.getLong(START_TIMESTAMP_KEY, System.currentTimeMillis())

    private fun calculateMillisSinceStart() = System.currentTimeMillis() - getStartTimestamp()

    companion object {
        const val VIEWED_MATERIALS_COUNT_KEY = "viewed_materials_count_key"
        const val START_TIMESTAMP_KEY = "start_timestamp_key"
        const val FEEDBACK_SENT_FLAG_KEY = "feedback_sent_flag_key"
    }
}
