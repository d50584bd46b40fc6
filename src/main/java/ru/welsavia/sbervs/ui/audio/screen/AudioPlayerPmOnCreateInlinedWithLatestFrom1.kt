/*
 * Ignores the Unit trigger and returns the Number as a Float, so 3 becomes 3.0f.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.BiFunction

class AudioPlayerPmOnCreateInlinedWithLatestFrom1 : BiFunction<Unit, Number, Float> {
    override fun apply(t1: Unit, t2: Number): Float {
        return t2.toFloat()
    }
}
