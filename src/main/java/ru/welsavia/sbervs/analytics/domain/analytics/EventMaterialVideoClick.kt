/*
 * Declares a parameterless analytics event with the fixed name "base_video_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventMaterialVideoClick : SimpleEvent("base_video_tap")
