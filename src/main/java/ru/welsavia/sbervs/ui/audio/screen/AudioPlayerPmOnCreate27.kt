/*
 * Maps x to (x - 0.75) * 4, so 0.75 gives 0 and 1 gives 1.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate27 : Function<Float, Float> {
    override fun apply(it: Float): Float {
        return (it - 0.75f) * 4f
    }
}
