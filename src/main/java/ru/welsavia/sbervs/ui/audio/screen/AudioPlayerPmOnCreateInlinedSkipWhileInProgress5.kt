/*
 * Keeps a Pair only when its Boolean second component is false.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Predicate

object AudioPlayerPmOnCreateInlinedSkipWhileInProgress5 : Predicate<Pair<Any, Boolean>> {
    override fun test(it: Pair<Any, Boolean>): Boolean =
        !it.second
}
