/*
 * Shows a feedback form whose title, description and hint follow the chosen feedback type, and
 * connects its toolbar, text field, progress indicator and dialogs to FeedbackPm. newInstance
 * stores the type in the arguments bundle, and providePresentationModel copies it into a Koin
 * property before resolving the model from Koin. Send-item clicks and the error dialog's retry
 * button both feed the same buttonClicks stream. While a send is in progress, the text field is
 * disabled and the send item is replaced by a progress indicator.
 */
package ru.welsavia.sbervs.ui.feedback

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import kotlinx.android.synthetic.main.screen_feedback.view.*
import org.koin.KoinContext
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.showKeyboard
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.ui.common.Screen

class FeedbackScreen(args: Bundle) : Screen<FeedbackPm>(args) {
    override val screenLayout = R.layout.screen_feedback
    override val fitWindowBottomOffset = true

    override fun providePresentationModel(): FeedbackPm {
        val koinContext: KoinContext = StandAloneContext.koinContext
        // The feedback type is handed to the presentation model as a Koin property
        koinContext.setProperty("feedback_screen_type", args.getSerializable(ARG_FEEDBACK_TYPE)!!)
        return koinContext.get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        view.feedBackEditText.showKeyboard()
        // The send item that later bindings look up with findItem(R.id.sendFeedback) comes from
        // this menu.
        view.toolbar.inflateMenu(R.menu.send_feedback_action)
    }

    override fun onBindPresentationModel(view: View, pm: FeedbackPm) {
        with(pm) {
            pm.feedbackType.bindTo {
                when (it) {
                    FeedbackType.IMPROVE -> {
                        view.toolbar.setTitle(R.string.screen_feedback_improve_title)
                        view.description.setText(R.string.screen_feedback_improve_description)
                        view.feedBackEditText.setHint(R.string.screen_feedback_improve_text_hint)
                    }
                    FeedbackType.SUPPORT -> {
                        view.toolbar.setTitle(R.string.screen_feedback_support_title)
                        view.description.setText(R.string.screen_feedback_support_description)
                        view.feedBackEditText.setHint(R.string.screen_feedback_support_text_hint)
                    }
                }
            }

            view.toolbar.navigationClicks().bindTo(backAction)
            // Only clicks on the send item get through, and each is mapped to Unit because
            // buttonClicks carries no payload.
            view.toolbar.itemClicks().filter { it.itemId == R.id.sendFeedback }.map { Unit }.bindTo(buttonClicks)
            input.bindTo(view.feedBackEditText)
            pm.feedBackButtonEnabled.bindTo { view.toolbar.menu.findItem(R.id.sendFeedback).isEnabled = it }
            // While sending, editing is blocked and the send item is hidden, so a second send
            // cannot be started until this one finishes.
            pm.feedBackInProgress.bindTo {
                view.feedBackEditText.isEnabled = !it
                view.toolbar.menu.findItem(R.id.sendFeedback).isVisible = !it
                view.sendInProgress.visible(it)
            }

            // The dialog cannot be cancelled, so the user must choose either cancel, which only
            // closes it, or retry.
            pm.loadingErrorDialog.bindTo { _, _ ->
                AlertDialog.Builder(view.context)
                    .setCancelable(false)
                    .setMessage(R.string.screen_feedback_improve_error)
                    .setNegativeButton(R.string.screen_feedback_cancel, null)
                    .setPositiveButton(R.string.screen_feedback_retry) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // Retry feeds the same stream as the toolbar send item, so it repeats the
                        // send.
                        Unit passTo presentationModel.buttonClicks
                    }
                    .create()
            }

            pm.showSuccessToast.bindTo {
                val resId = when (it) {
                    FeedbackType.IMPROVE -> R.string.feedback_improve_thanks
                    FeedbackType.SUPPORT -> R.string.feedback_support_thanks
                }
                // context!! throws if the screen is no longer attached when the toast fires.
                Toast.makeText(context!!, resId, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        private const val ARG_FEEDBACK_TYPE = "arg_feedback_type"

        fun newInstance(feedbackType: FeedbackType) = FeedbackScreen(
            Bundle().apply {
                putSerializable(ARG_FEEDBACK_TYPE, feedbackType)
            }
        )
    }
}
