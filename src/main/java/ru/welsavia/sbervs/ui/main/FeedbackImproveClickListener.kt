/*
 * Reports an IMPROVE choice to the rating dialog control when its button is clicked.
 */
package ru.welsavia.sbervs.ui.main

import android.content.DialogInterface

import me.dmdev.rxpm.widget.DialogControl

import ru.welsavia.sbervs.ui.common.RateButtons

internal class FeedbackImproveClickListener(
    private val dialogControl: DialogControl<Unit, RateButtons>
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Unlike the cancel listener, this does not cancel the dialog itself.
        dialogControl.sendResult(RateButtons.IMPROVE)
    }
}
