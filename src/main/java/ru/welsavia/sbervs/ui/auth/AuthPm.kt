/*
 * Drives the auth screen by turning view actions into either ScreenState values pushed to
 * screenState or navigation messages. The actions are the login tap, the browser result, cancel,
 * error and animation end. On creation it takes one of two startup paths. With isLogout set, it
 * hides the logo, closes audio, waits, runs the logout interactor and then navigates with the
 * helper's message. Otherwise it goes straight home when storage reports the user as authorized,
 * or shows the animated login prompt. StateProvider builds each fixed state once, each one derived
 * from defaultState by copy.
 */
package ru.welsavia.sbervs.ui.auth

import android.content.Intent

import java.util.concurrent.TimeUnit

import me.dmdev.rxpm.PresentationModel

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.auth.LogoutInteractor
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.network.AuthHelper
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.OpenAuthBrowser
import ru.welsavia.sbervs.ui.ShowHomeScreen
import ru.welsavia.sbervs.ui.common.ScreenPm

import timber.log.Timber

class AuthPm(
    private val isLogout: Boolean,
    private val authStateStorage: AuthStateStorage,
    private val authHelper: AuthHelper,
    private val resourceHelper: ResourceHelper,
    private val audioGateway: AudioGateway,
    private val logoutInteractor: LogoutInteractor
) : ScreenPm() {

    /**
     * StateProvider is an inner class that reads resourceHelper, so its message strings are
     * resolved once, when AuthPm is constructed.
     */
    private val stateProvider = StateProvider()

    val screenState = State(stateProvider.defaultState)
    val authResultAction = Action<Intent?>()
    val authCanceledAction = Action<Unit>()
    val authErrorAction = Action<Throwable>()
    val loginButton = Action<Unit>()
    val animationFinished = Action<Unit>()

    override fun onCreate() {
        super.onCreate()

        authCanceledAction.observable
            .map { stateProvider.authRequired }
            .subscribe(screenState.consumer)
            .untilDestroy()

        authResultAction.observable
            .subscribe {
                when (it) {
                    // A null result intent is treated as a failed login and shows the generic
                    // error text. Any non-null intent counts as success without its contents being
                    // inspected.
                    null -> screenState.consumer.accept(stateProvider.unexpectedError)
//                  Successful login
                    else -> sendNavigationMessage(ShowHomeScreen())
                }
            }
            .untilDestroy()

        // Once the intro animation ends, the prompt is re-emitted without withAnimation, so a
        // later re-render does not replay it.
        animationFinished.observable
            .map { stateProvider.authRequired }
            .subscribe(screenState.consumer)
            .untilDestroy()

        authErrorAction.observable
            .subscribe {
//              Unexpected auth error
                screenState.consumer.accept(stateProvider.unexpectedError)
            }
            .untilDestroy()

        loginButton.observable
            .subscribe {
                // Hides both the logo and the auth container while the external browser is open.
                screenState.consumer.accept(stateProvider.empty)
                sendNavigationMessage(OpenAuthBrowser())
            }
            .untilDestroy()

        if (isLogout) {
            screenState.consumer.accept(stateProvider.empty)
            audioGateway.close()
            // Navigation happens only after logoutInteractor completes. An error in either step is
            // just logged, leaving the screen in the empty state.
            authHelper.getLogoutNavigationMessage()
                .delay(LOGOUT_DELAY, TimeUnit.MILLISECONDS)
                .flatMapCompletable { message ->
                    logoutInteractor.execute()
                        .doOnComplete {
                           sendNavigationMessage(message)
                        }
                }
                .subscribe({}, { Timber.e(it) })
                .untilDestroy()
        } else {
            if (authStateStorage.isAuthorized()) {
                sendNavigationMessage(ShowHomeScreen())
            } else {
                screenState.consumer.accept(stateProvider.authRequiredWithAnimations)
            }
        }
    }

    private inner class StateProvider {
        val defaultState: ScreenState = ScreenState(
            logoVisible = true,
            authContainerVisible = false,
            authMessage = "",
            withAnimation = false
        )
        /**
         * The remaining states are copied from empty, so the logo is visible only in defaultState.
         */
        val empty: ScreenState = defaultState.copy(logoVisible = false)

        val unexpectedError: ScreenState = empty.copy(
            authContainerVisible = true,
            authMessage = resourceHelper.getString(R.string.screen_auth_unexpected_auth_error)
        )

        val authRequired: ScreenState = empty.copy(
            authContainerVisible = true,
            authMessage = resourceHelper.getString(R.string.screen_auth_auth_message_text)
        )

        /**
         * Emitted only at startup on the non-logout path when the user is not authorized.
         */
        val authRequiredWithAnimations = authRequired.copy(withAnimation = true)

        fun someError(message: String): ScreenState {
            return empty.copy(
                authContainerVisible = true,
                authMessage = message
            )
        }
    }

    data class ScreenState(
        val logoVisible: Boolean,
        val authContainerVisible: Boolean,
        val authMessage: String,
        val withAnimation: Boolean
    )

    companion object {
        private const val DEFAULT_MESSAGE = ""
        /**
         * Milliseconds to wait before logout starts.
         */
        private const val LOGOUT_DELAY = 1000L
    }
}
