/*
 * Accepts a pair only when its second, Boolean element is false.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

object AudioPlayerPmOnCreateSkipWhileInProgress29 : Predicate<Pair<Any?, Boolean>> {
    override fun test(it: Pair<Any?, Boolean>) = !it.second
}
