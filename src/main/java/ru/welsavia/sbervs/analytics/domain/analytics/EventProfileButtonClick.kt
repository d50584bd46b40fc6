/*
 * Declares a parameterless analytics event with the fixed name "more_open".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventProfileButtonClick : SimpleEvent("more_open")
