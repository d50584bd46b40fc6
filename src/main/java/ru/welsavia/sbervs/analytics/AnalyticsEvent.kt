/*
 * An event is a key plus named values for delegates to send.
 */
package ru.welsavia.sbervs.analytics

interface AnalyticsEvent {

    val eventData: Map<String, Any>
    val eventKey: String
}
