/*
 * Declares a parameterless analytics event with the fixed name "programs_open_program".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventProgramClick : SimpleEvent("programs_open_program")
