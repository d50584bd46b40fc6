/*
 * Dialog that shows a single text message with a close button. newInstance stores the message in
 * the arguments bundle under ARG_MESSAGE, and onCreateDialog reads it back to build an
 * AlertDialog.
 */
package ru.welsavia.sbervs.ui.common

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import ru.welsavia.sbervs.R

class MessageDialog(args: Bundle) : BaseDialog(args) {

    companion object {
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String): MessageDialog = MessageDialog(Bundle().apply {
            putString(ARG_MESSAGE, message)
        })
    }

    override fun onCreateDialog(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): Dialog =
        AlertDialog.Builder(context!!).setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(R.string.close, null)
            .create()
}
