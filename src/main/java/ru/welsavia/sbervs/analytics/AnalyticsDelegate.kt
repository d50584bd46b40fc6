/*
 * Receives events forwarded by Analytics to one destination.
 */
package ru.welsavia.sbervs.analytics

interface AnalyticsDelegate {

    fun sendEvent(event: AnalyticsEvent)
}
