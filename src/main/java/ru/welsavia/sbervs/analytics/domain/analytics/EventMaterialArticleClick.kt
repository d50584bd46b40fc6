/*
 * Declares a parameterless analytics event with the fixed name "base_stream_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventMaterialArticleClick : SimpleEvent("base_stream_tap")
