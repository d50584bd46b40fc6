/*
 * Declares a parameterless analytics event with the fixed name "programs_open".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventLearningCenterButtonClick : SimpleEvent("programs_open")
