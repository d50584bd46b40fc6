/*
 * Declares a parameterless analytics event with the fixed name "filter_book_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterBookTap : SimpleEvent("filter_book_tap")
