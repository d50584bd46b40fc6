/*
 * Passes a Triple only when its Long third component is above zero, so zero and negatives fail.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate44 : Predicate<Triple<Boolean, Boolean, Long>> {
    override fun test(it: Triple<Boolean, Boolean, Long>): Boolean {
        val (_, _, duration) = it
        return duration > 0
    }
}
