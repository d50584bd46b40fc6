/*
 * Declares a parameterless analytics event with the fixed name "filter_audio_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterAudioTap : SimpleEvent("filter_audio_tap")
