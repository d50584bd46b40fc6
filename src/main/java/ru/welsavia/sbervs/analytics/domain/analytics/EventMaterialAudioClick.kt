/*
 * Declares a parameterless analytics event with the fixed name "base_audio_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventMaterialAudioClick : SimpleEvent("base_audio_tap")
