/*
 * Declares an analytics event with the fixed name "programs_plus_tap" and no parameters.
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventAddProgramsButtonClick : SimpleEvent("programs_plus_tap")
