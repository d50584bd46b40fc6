/*
 * Maps each seek bar event to a Boolean: true for a stop-tracking event, false for start-tracking
 * or progress-change events.
 */
package ru.welsavia.sbervs.ui.audio.screen

import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent
import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate12 : Function<SeekBarChangeEvent, Boolean> {
    override fun apply(it: SeekBarChangeEvent): Boolean {
        return it is SeekBarStopChangeEvent
    }
}
