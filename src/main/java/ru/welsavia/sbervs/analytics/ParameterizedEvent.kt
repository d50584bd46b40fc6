/*
 * Event whose data comes from key/value pairs. On a repeated key the last pair wins.
 */
package ru.welsavia.sbervs.analytics

open class ParameterizedEvent(key: String, vararg params: Pair<String, Any>) : SimpleEvent(key) {
    override val eventData = params.toMap()
}
