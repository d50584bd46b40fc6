/*
 * Declares a parameterless analytics event with the fixed name "filter_reset_activities".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterResetActivities : SimpleEvent("filter_reset_activities")
