/*
 * Passes a Triple only when both Booleans are false; the Long is ignored.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate43 : Predicate<Triple<Boolean, Boolean, Long>> {
    override fun test(it: Triple<Boolean, Boolean, Long>): Boolean {
        return !it.first && !it.second
    }
}
