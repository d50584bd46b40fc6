/*
 * Reports a CANCEL choice to the rating dialog control, then cancels the dialog.
 */
package ru.welsavia.sbervs.ui.main

import android.content.DialogInterface

import me.dmdev.rxpm.widget.DialogControl

import ru.welsavia.sbervs.ui.common.RateButtons

internal class FeedbackCancelClickListener(
    private val dialogControl: DialogControl<Unit, RateButtons>
    ) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        dialogControl.sendResult(RateButtons.CANCEL)
        // This runs after sendResult, and cancelling also dismisses the dialog.
        di.cancel()
    }

}
