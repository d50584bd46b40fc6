/*
 * Declares "filter_apply_tap", carrying whether category filtering is active as a boolean
 * parameter.
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.ParameterizedEvent

class EventFilterApplyCategoriesTap(
    filterActiveCategories: Boolean
) : ParameterizedEvent(
    "filter_apply_tap",
    "filter_active_categories" to filterActiveCategories
)
