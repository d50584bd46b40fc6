/*
 * Presentation model for a feedback screen. It enables the send button only while the input is
 * non-empty and sends the text on each button click. On success it marks feedback as sent, shows a
 * toast for the feedback type and navigates back. Leaving through the back action instead resets
 * the feedback gateway.
 */
package ru.welsavia.sbervs.ui.feedback

import io.reactivex.Completable

import me.dmdev.rxpm.widget.dialogControl
import me.dmdev.rxpm.widget.inputControl

import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.SendFeedbackGateway
import ru.welsavia.sbervs.ui.Back
import ru.welsavia.sbervs.ui.common.ScreenPm

class FeedbackPm(
        feedbackType: FeedbackType,
        private val feedbackGateway: FeedbackGateway,
        private val sendFeedbackGateway: SendFeedbackGateway
) : ScreenPm() {

    val showSuccessToast = Command<FeedbackType>()
    val loadingErrorDialog = dialogControl<Unit, Unit>()

    val feedbackType = State(feedbackType)
    val input = inputControl()
    val feedBackInProgress = State(false)
    val feedBackButtonEnabled = State(false)

    val buttonClicks = Action<Unit>()

    override fun onCreate() {
        super.onCreate()

        input.textChanges.observable
                .map { it.isNotEmpty() }
                .subscribe(feedBackButtonEnabled.consumer)
                .untilDestroy()

        buttonClicks.observable
                .flatMapCompletable { sendFeedback() }
                .doOnError { loadingErrorDialog.show(Unit) }
                .retry()
                .subscribe()
                .untilDestroy()

        backAction.observable
                .subscribe { feedbackGateway.resetGatewayToDefault() }
                .untilDestroy()
    }

    private fun sendFeedback(): Completable {
        val progressConsumer = feedBackInProgress.consumer
        // Progress turns on at subscribe and off in doFinally, so it clears after both success and
        // failure.
        return sendFeedbackGateway.sendFeedback(input.text.value)
                .doOnSubscribe { progressConsumer.accept(true) }
                .doFinally { progressConsumer.accept(false) }
                .doOnComplete {
                    // The success steps run in this order, and navigation back comes last, after
                    // the gateway update and the toast.
                    feedbackGateway.setFeedbackSent()
                    showSuccessToast.consumer.accept(feedbackType.value)
                    sendNavigationMessage(Back())
                }
    }
}
