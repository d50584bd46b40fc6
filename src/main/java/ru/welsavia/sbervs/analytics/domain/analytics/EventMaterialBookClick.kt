/*
 * Declares a parameterless analytics event with the fixed name "base_book_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventMaterialBookClick : SimpleEvent("base_book_tap")
