/*
 * Packs any value with a Boolean flag into a Pair, value first.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.BiFunction

object AudioPlayerPmOnCreateSkipWhileInProgress25 : BiFunction<Any?, Boolean, Pair<Any?, Boolean>> {
    override fun apply(t1: Any, t2: Boolean) = t1 to t2
}
