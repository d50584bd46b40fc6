/*
 * Presentation model for the profile screen that turns button clicks into navigation messages,
 * dialogs, analytics and external intents, and publishes the current user through the userData
 * state. Every click stream is wired once in onCreate and kept until destroy through untilDestroy,
 * while the user data load starts in onBind instead. Dialog-driven flows wait on showForResult and
 * act only on the chosen result. The avatar flow first resolves a URL with auth headers before
 * navigating.
 */
package ru.welsavia.sbervs.ui.profile

import me.dmdev.rxpm.widget.dialogControl

import ru.welsavia.sbervs.analytics.domain.analytics.EventShareAppButtonClick
import ru.welsavia.sbervs.domain.GetUrlWithAuthExtraHeadersInteractor
import ru.welsavia.sbervs.domain.profile.GetUserDataInteractor
import ru.welsavia.sbervs.domain.user.User
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.Logout
import ru.welsavia.sbervs.ui.OpenFeedbackScreen
import ru.welsavia.sbervs.ui.OpenLink
import ru.welsavia.sbervs.ui.common.RateButtons
import ru.welsavia.sbervs.ui.common.ScreenPm
import ru.welsavia.sbervs.ui.feedback.FeedbackType

class ProfilePm(
    private val feedbackGateway: FeedbackGateway,
    private val outIntentsHelper: OutIntentsHelper,
    private val getUrlWithAuthExtraHeadersInteractor: GetUrlWithAuthExtraHeadersInteractor,
    private val getUserDataInteractor: GetUserDataInteractor
) : ScreenPm() {

    // Dialogs
    val logOutDialog = dialogControl<Unit, Boolean>()
    /**
     * Returns which rating option the user picked, and onCreate branches on that value.
     */
    val feedbackDialog = dialogControl<Unit, RateButtons>()

    // Data
    val userData = State<User>()

    //User Action
    val logOutButtonClicks = Action<Unit>()
    val feedbackButtonClicks = Action<Unit>()
    val technicalSupportButtonClicks = Action<Unit>()
    val shareAppButtonClicks = Action<Unit>()
    val changeAvatarButtonClicks = Action<Unit>()

    /**
     * Called once when this presentation model is created.
     */
    override fun onCreate() {
        super.onCreate()

        // flatMapSingle resolves each click in turn, so rapid taps each open the link once their
        // request completes. A failed request is reported and retry keeps later taps working.
        untilDestroy(
            changeAvatarButtonClicks.observable
                .flatMapSingle {
                    // The first and second values of the result become the two arguments of
                    // OpenLink.
                    getUrlWithAuthExtraHeadersInteractor.execute(URL_FOR_CHANGE_AVATAR_USER)
                }
                .handleError()
                .retry()
                .subscribe {
                    sendNavigationMessage(OpenLink(it.first, it.second))
                }
        )

        // Each share click is logged as an analytics event before the system share is opened.
        untilDestroy(
            shareAppButtonClicks.observable
                .track(EventShareAppButtonClick())
                .subscribe {
                    outIntentsHelper.shareApp()
                }
        )

        // Logout is sent only when the confirmation dialog yields true; a false result is dropped
        // by the filter.
        untilDestroy(
            logOutButtonClicks.observable
                .flatMapMaybe {
                    logOutDialog.showForResult(Unit)
                }
                .filter { it }
                .subscribe { sendNavigationMessage(Logout()) }
        )

        untilDestroy(
            feedbackButtonClicks.observable
                .flatMapMaybe {
                    feedbackDialog.showForResult(Unit)
                }
                .subscribe {
                    it?.let {
                        // LIKE marks feedback as sent and opens the app's Google Play page,
                        // IMPROVE opens the feedback screen in improve mode, and CANCEL resets the
                        // feedback gateway to its default.
                        when (it) {
                            RateButtons.LIKE -> {
                                feedbackGateway.setFeedbackSent()
                                outIntentsHelper.openGooglePlayAppPage()
                            }
                            RateButtons.IMPROVE -> {
                                sendNavigationMessage(OpenFeedbackScreen(FeedbackType.IMPROVE))
                            }
                            RateButtons.CANCEL -> {
                                feedbackGateway.resetGatewayToDefault()
                            }
                            else -> {
                            }
                        }
                    }
                }
        )

        untilDestroy(
            technicalSupportButtonClicks.observable
                .subscribe {
                    // Technical support reuses the feedback screen with the SUPPORT type.
                    sendNavigationMessage(OpenFeedbackScreen(FeedbackType.SUPPORT))
                }
        )
    }

    /**
     * Called every time this presentation model is bound to the view.
     */
    override fun onBind() {
        super.onBind()

        // Each bind subscribes to a fresh load and pushes every emitted user into userData. The
        // subscription is held until destroy, and on error userData keeps whatever it last held.
        untilDestroy(
            getUserDataInteractor.execute()
                .subscribe(
                    {
                        userData.consumer.accept(it)
                    },
                    {
                        // Errors are ignored
                    }
                )
        )
    }

    companion object {
        private const val URL_FOR_CHANGE_AVATAR_USER = "https://learning.example/profile"
    }
}
