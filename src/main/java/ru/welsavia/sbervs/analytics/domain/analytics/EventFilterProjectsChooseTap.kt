/*
 * Declares a parameterless analytics event named "filter_projects_choose_tap" for tracking.
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterProjectsChooseTap : SimpleEvent("filter_projects_choose_tap")
