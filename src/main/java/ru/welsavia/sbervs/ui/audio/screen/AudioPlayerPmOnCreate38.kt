/*
 * Identity predicate on Booleans, so only true values pass through.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate38 : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
