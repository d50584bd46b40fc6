/*
 * Contract with a single callback for a screen that has been selected.
 */
package ru.welsavia.sbervs.ui.main

interface OnScreenSelectedListener {
    fun onScreenSelected()
}
