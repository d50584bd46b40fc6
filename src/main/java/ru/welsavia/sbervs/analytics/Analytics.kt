/*
 * Fans each event out to every registered delegate, in the order they were first registered.
 */
package ru.welsavia.sbervs.analytics

object Analytics {

    /**
     * A set, so registering the same delegate twice adds it only once.
     */
    private val delegates = mutableSetOf<AnalyticsDelegate>()

    fun initDelegate(vararg delegate: AnalyticsDelegate) {
        delegate.forEach {
            delegates.add(it)
        }
    }

    fun sendEvent(event: AnalyticsEvent) {
        delegates.forEach { delegate ->
            delegate.sendEvent(event)
        }
    }
}
