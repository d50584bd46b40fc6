/*
 * Logs each error's message at error level through Timber; the stack trace is not passed on.
 */
package ru.welsavia.sbervs.ui.audio.screen

import io.reactivex.functions.Consumer
import timber.log.Timber

internal object AudioPlayerPmOnCreate9 : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.e(t.message)
    }
}
