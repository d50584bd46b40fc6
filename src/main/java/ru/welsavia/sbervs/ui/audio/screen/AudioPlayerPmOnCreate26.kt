/*
 * Maps x to 1 - 2x, so 0 gives 1, 0.25 gives 0.5, and 0.5 gives 0.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate26 : Function<Float, Float> {
    override fun apply(it: Float): Float {
        return (1f - it * 2f)
    }
}
