package ru.welsavia.sbervs.analytics

open class SimpleEvent(open override val eventKey: String) : AnalyticsEvent {

    /**
     * Empty by default; subclasses override it to carry parameters.
     */
    override val eventData = HashMap<String, Any>() as Map<String, Any>

    override fun toString(): String {
        return "BaseAnalyticsEvent { eventKey = $eventKey, eventData = $eventData }"
    }
}
