/*
 * Declares a parameterless analytics event with the fixed name "filter_cancel_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterCancelTap : SimpleEvent("filter_cancel_tap")
