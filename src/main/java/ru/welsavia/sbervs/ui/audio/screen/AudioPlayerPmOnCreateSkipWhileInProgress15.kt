/*
 * Drops the Boolean flag from a pair, returning just its first element.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

object AudioPlayerPmOnCreateSkipWhileInProgress15 : Function<Pair<Any?, Boolean>, Any?> {
    override fun apply(it: Pair<Any?, Boolean>) = it.first
}
