/*
 * Declares a parameterless analytics event with the fixed name "base_bundle_tap".
 */
package ru.welsavia.sbervs.analytics.domain.analytics

import ru.welsavia.sbervs.analytics.SimpleEvent

class EventMaterialSelectionClick : SimpleEvent("base_bundle_tap")
