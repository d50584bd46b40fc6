/*
 * Declares an analytics event "filter_apply_tap" carrying the selected activity type string.
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.ParameterizedEvent

class EventFilterApplyActivityTap(
    selectedActivityType: String
) : ParameterizedEvent(
    "filter_apply_tap",
    "selected_activity_types" to selectedActivityType
)
