package ru.welsavia.sbervs.ui.common

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.bluelinelabs.conductor.Controller

/**
 * A message with one or two buttons. The answer goes to the target controller when it is a
 * ResponseListener: true for the first (positive) button, false for the second.
 */
class SimpleDialog(args: Bundle) : BaseDialog(args) {

    interface ResponseListener {
        fun onSimpleDialogResponse(tag: String, isOk: Boolean)
    }

    companion object {
        private const val ARG_MESSAGE = "message"
        private const val ARG_FIRST_BUTTON = "first_button"
        private const val ARG_SECOND_BUTTON = "second_button"

        fun newInstance(message: String, firstButton: String, secondButton: String, targetController: Controller) =
            SimpleDialog(Bundle().apply {
                putString(ARG_MESSAGE, message)
                putString(ARG_FIRST_BUTTON, firstButton)
                putString(ARG_SECOND_BUTTON, secondButton)
            }).apply { this.targetController = targetController }

        fun newInstance(message: String, positiveText: String) = SimpleDialog(Bundle().apply {
            putString(ARG_MESSAGE, message)
            putString(ARG_FIRST_BUTTON, positiveText)
        })
    }

    override fun onCreateDialog(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): Dialog =
        AlertDialog.Builder(context)
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_FIRST_BUTTON)) { _, _ -> respond(true) }
            .apply { args.getString(ARG_SECOND_BUTTON)?.let { setNegativeButton(it) { _, _ -> respond(false) } } }
            .create()

    // The dialog leaves the back stack first, so navigation caused by the answer starts from the
    // screen below it.
    private fun respond(isOk: Boolean) {
        val listener = targetController as? ResponseListener
        dismissDialog()
        listener?.onSimpleDialogResponse(javaClass.name, isOk)
    }
}
