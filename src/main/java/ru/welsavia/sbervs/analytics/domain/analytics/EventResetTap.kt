/*
 * Declares a parameterless analytics event with the fixed name "filter_reset_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventResetTap : SimpleEvent("filter_reset_tap")
