/*
 * Declares a parameterless analytics event with the fixed name "materials_open".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventHomeButtonButtonClick : SimpleEvent("materials_open")
