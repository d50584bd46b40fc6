/*
 * Filters seek bar events so only start-tracking and stop-tracking touches pass; progress-change
 * events are dropped, which leaves one item per drag boundary.
 */
package ru.welsavia.sbervs.ui.audio.screen

import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent
import io.reactivex.functions.Predicate

internal object AudioPlayerPmOnCreate11 : Predicate<SeekBarChangeEvent> {
    override fun test(it: SeekBarChangeEvent): Boolean {
        return it is SeekBarStartChangeEvent || it is SeekBarStopChangeEvent
    }
}
