/*
 * Declares a parameterless analytics event named "filter_categories_choose_tap" for tracking.
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterCategoriesChooseTap : SimpleEvent("filter_categories_choose_tap")
