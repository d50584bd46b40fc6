/*
 * Passes only material ids that differ from AudioPlayerScreen.EMPTY_MATERIAL_ID.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate4 : Predicate<Int> {
    override fun test(it: Int): Boolean {
        return it != AudioPlayerScreen.EMPTY_MATERIAL_ID
    }
}
