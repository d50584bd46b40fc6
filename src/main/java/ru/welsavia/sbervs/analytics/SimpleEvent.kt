/*
 * Event with a key and no data. The toString output shows both the key and the data.
 */
package ru.welsavia.sbervs.analytics

open class SimpleEvent(open override val eventKey: String) : AnalyticsEvent {

    override val eventData: Map<String, Any> = HashMap()

    override fun toString(): String {
        return "BaseAnalyticsEvent { eventKey = $eventKey, eventData = $eventData }"
    }
}
