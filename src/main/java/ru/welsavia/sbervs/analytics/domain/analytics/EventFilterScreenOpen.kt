/*
 * Declares a parameterless analytics event with the fixed name "filter_screen_open".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterScreenOpen : SimpleEvent("filter_screen_open")
