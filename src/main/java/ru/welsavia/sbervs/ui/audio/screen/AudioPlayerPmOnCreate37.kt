/*
 * Maps every incoming Boolean to false, whatever its value.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate37 : Function<Boolean, Boolean> {
    override fun apply(it: Boolean): Boolean {
        return false
    }
}
