/*
 * Declares a parameterless analytics event with the fixed name "base_open".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventKnowledgeCenterButtonClick : SimpleEvent("base_open")
