/*
 * Unwraps a Boolean and Long Pair to its Long component, dropping the Boolean.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate14 : Function<Pair<Boolean, Long>, Long> {
    override fun apply(it: Pair<Boolean, Long>): Long {
        val (_, timeInMillis) = it
        return timeInMillis
    }
}
