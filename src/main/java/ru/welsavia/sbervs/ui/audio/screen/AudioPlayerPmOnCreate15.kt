/*
 * Reads the progress from the SeekBar that raised the event, so it returns the value at apply
 * time.
 */
package ru.welsavia.sbervs.ui.audio.screen

import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent
import io.reactivex.functions.Function

internal object AudioPlayerPmOnCreate15 : Function<SeekBarChangeEvent, Int> {
    override fun apply(it: SeekBarChangeEvent): Int {
        return it.view().progress
    }
}
