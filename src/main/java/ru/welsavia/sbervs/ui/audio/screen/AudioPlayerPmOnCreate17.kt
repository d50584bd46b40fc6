/*
 * Passes only stop-tracking seek bar events, rejecting start-tracking and progress-change events,
 * so one item follows each finished drag.
 */
package ru.welsavia.sbervs.ui.audio.screen

import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent
import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate17 : Predicate<SeekBarChangeEvent> {
    override fun test(it: SeekBarChangeEvent): Boolean {
        return it is SeekBarStopChangeEvent
    }
}
