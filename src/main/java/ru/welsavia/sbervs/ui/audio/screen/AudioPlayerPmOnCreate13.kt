/*
 * Passes a Pair only when its first Boolean is true; the Long is ignored here.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate13 : Predicate<Pair<Boolean, Long>> {
    override fun test(it: Pair<Boolean, Long>): Boolean {
        val (shouldContinue) = it
        return shouldContinue
    }
}
