/*
 * Declares a parameterless analytics event with the fixed name "filter_video_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterVideoTap : SimpleEvent("filter_video_tap")
