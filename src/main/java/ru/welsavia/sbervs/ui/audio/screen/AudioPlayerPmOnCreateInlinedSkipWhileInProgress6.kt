/*
 * Unwraps a Pair back to its first value, dropping the Boolean flag.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

object AudioPlayerPmOnCreateInlinedSkipWhileInProgress6 : Function<Pair<Any, Boolean>, Any> {
    override fun apply(it: Pair<Any, Boolean>): Any =
        it.first
}
