/*
 * Passes a Pair only when its first Boolean is false; the Float plays no part.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate41 : Predicate<Pair<Boolean, Float>> {
    override fun test(it: Pair<Boolean, Float>): Boolean {
        val (isLoading) = it
        return !isLoading
    }
}
