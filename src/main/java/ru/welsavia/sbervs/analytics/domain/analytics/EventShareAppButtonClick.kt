/*
 * Declares a parameterless analytics event with the fixed name "more_share_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventShareAppButtonClick : SimpleEvent("more_share_tap")
