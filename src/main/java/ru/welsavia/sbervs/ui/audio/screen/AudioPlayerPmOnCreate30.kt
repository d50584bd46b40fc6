package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

/**
 * Only 4 gives false. Every other value, negatives included, gives true.
 */
internal object AudioPlayerPmOnCreate30 : Function<Int, Boolean> {
    override fun apply(it: Int): Boolean {
        return it != 4
    }
}
