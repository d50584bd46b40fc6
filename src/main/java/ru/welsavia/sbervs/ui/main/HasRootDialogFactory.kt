/*
 * Builds an alert that cannot be cancelled and shows the has_root_text message; its OK button
 * finishes the owning activity.
 */
package ru.welsavia.sbervs.ui.main

import android.app.Dialog

import androidx.appcompat.app.AlertDialog

import me.dmdev.rxpm.widget.DialogControl

import ru.welsavia.sbervs.R

internal class HasRootDialogFactory(
    val activity: MainActivity
): (Unit, DialogControl<Unit, Unit>) -> Dialog {
    override fun invoke(t: Unit, c: DialogControl<Unit, Unit>): Dialog {
        // Without setCancelable(false), back or an outside touch could close the dialog and leave
        // the activity running.
        return AlertDialog.Builder(activity)
            .setCancelable(false)
            .setMessage(R.string.has_root_text)
            .setPositiveButton(R.string.ok, FinishActivityClickListener(this))
            .create()
    }
}
