/*
 * Pairs the Boolean and Float arguments into one Pair, Boolean first.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.BiFunction

class AudioPlayerPmOnCreateCombineLatest1 : BiFunction<Boolean, Float, Pair<Boolean, Float>> {
    override fun apply(t1: Boolean, t2: Float) = t1 to t2
}
