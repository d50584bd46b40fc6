/*
 * Fans one BottomSheetCallback out to a set of listeners. attachToBottomSheetBehavior installs a
 * forwarding callback on the given behavior, and listeners added before or after attaching stay
 * registered across detach and reattach.
 */
package ru.welsavia.sbervs.system

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback

// This helper allows to attach several BottomSheetBehaviors (one at a time) and add/remove listeners easily
class BottomSheetHelper {

    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Because this is a set, adding the same listener twice delivers each event once, and delivery
     * order is unspecified.
     */
    private val listeners = HashSet<BottomSheetCallback>()

    fun addListener(listener: BottomSheetCallback) {
        listeners.add(listener)
    }

    fun removeListener(listener: BottomSheetCallback) {
        listeners.remove(listener)
    }

    fun attachToBottomSheetBehavior(bsb: BottomSheetBehavior<*>) {
        bottomSheetBehavior = bsb
        bottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                listeners.forEach { it.onSlide(bottomSheet, slideOffset) }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                listeners.forEach { it.onStateChanged(bottomSheet, newState) }
            }

        })
    }

    fun detach() {
        // Clearing the callback first stops the behavior from forwarding events into the listeners
        // after detach.
        bottomSheetBehavior?.setBottomSheetCallback(null)
        bottomSheetBehavior = null
    }

}
