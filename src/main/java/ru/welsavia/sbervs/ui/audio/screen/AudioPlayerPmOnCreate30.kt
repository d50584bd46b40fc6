/*
 * Maps a BottomSheetBehavior state to true for every state except STATE_COLLAPSED, which gives
 * false.
 */
package ru.welsavia.sbervs.ui.audio.screen

import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate30 : Function<Int, Boolean> {
    override fun apply(it: Int): Boolean {
        return it != BottomSheetBehavior.STATE_COLLAPSED
    }
}
