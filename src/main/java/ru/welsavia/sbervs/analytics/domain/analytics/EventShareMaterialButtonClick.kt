/*
 * Declares a parameterless analytics event with the fixed name "activity_share_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventShareMaterialButtonClick : SimpleEvent("activity_share_tap")
