/*
 * Posts feedback text through FeedbackApi. It first waits for the current user from UserGateway,
 * then switches to the IO scheduler to send a Feedback that combines the user's e-mail with fixed
 * fields. The outcome is delivered on the main thread.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.FeedbackApi
import ru.welsavia.sbervs.network.dto.Feedback

class SendFeedbackGateway(
    private val api: FeedbackApi,
    private val userGateway: UserGateway
) {

    /**
     * Sends the text on behalf of the current user, who is identified by e-mail. Any non-2xx
     * answer fails the Completable.
     */
    fun sendFeedback(message: String): Completable =
        userGateway.getUser()
            .observeOn(Schedulers.io())
            .flatMapCompletable { user ->
                api.sendFeedback(Feedback(API_KEY, user.email, DEPARTMENT, SUBJECT, RECIPIENT, message))
                    .handleApiResponse()
            }
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Fields sent unchanged with every feedback request; only the e-mail and the message vary
     * between calls.
     */
    companion object {
        private const val API_KEY = "sbervs-android"
        private const val DEPARTMENT = "mobile"
        private const val SUBJECT = "Feedback from the Android app"
        private const val RECIPIENT = "support"
    }
}
