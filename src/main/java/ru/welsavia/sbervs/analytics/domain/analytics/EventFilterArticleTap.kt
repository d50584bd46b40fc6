/*
 * Declares a parameterless analytics event with the fixed name "filter_stream_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterArticleTap : SimpleEvent("filter_stream_tap")
