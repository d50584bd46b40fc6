/*
 * Passes only material ids equal to AudioPlayerScreen.EMPTY_MATERIAL_ID.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate2 : Predicate<Int> {
    override fun test(it: Int): Boolean {
        return it == AudioPlayerScreen.EMPTY_MATERIAL_ID
    }
}
