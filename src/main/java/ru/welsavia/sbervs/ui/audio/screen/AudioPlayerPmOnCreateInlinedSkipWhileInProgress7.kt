/*
 * Combines any value with a Boolean flag into one Pair, value first, so both move downstream as a
 * single item.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.BiFunction

object AudioPlayerPmOnCreateInlinedSkipWhileInProgress7 : BiFunction<Any, Boolean, Pair<Any, Boolean>> {
    override fun apply(t1: Any, t2: Boolean): Pair<Any, Boolean> {
        return Pair(
            first = t1,
            second = t2
        )
    }
}
