/*
 * Declares "filter_apply_tap", carrying whether project filtering is active as a boolean
 * parameter.
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.ParameterizedEvent

class EventFilterApplyProjectsTap(
    filterActiveProjects: Boolean
) : ParameterizedEvent(
    "filter_apply_tap",
    "filter_active_projects" to filterActiveProjects
)
