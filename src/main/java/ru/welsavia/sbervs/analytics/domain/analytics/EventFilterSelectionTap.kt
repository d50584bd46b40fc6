/*
 * Declares a parameterless analytics event with the fixed name "filter_bundle_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventFilterSelectionTap : SimpleEvent("filter_bundle_tap")
