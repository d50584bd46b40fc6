/*
 * Maps every Triple to true, whatever its contents, so each item becomes a signal.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate45 : Function<Triple<Boolean, Boolean, Long>, Boolean> {
    override fun apply(it: Triple<Boolean, Boolean, Long>): Boolean {
        return true
    }
}
