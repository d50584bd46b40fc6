/*
 * Pairs each serialised type name with its id path segment; ACTIVITY is the only constant.
 */
package ru.welsavia.sbervs.network.dto.statement

enum class ObjectType(val value: String, val pathSegment: String) {
    ACTIVITY("Activity", "activities");

    override fun toString(): String {
        return value
    }
}
