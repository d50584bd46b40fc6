/*
 * Drives browser sign-in in a fixed order. performAuthorizationRequest opens the authorize page in
 * a Custom Tab, the returning intent is checked with isLoginIntent, and its data goes to
 * handleAuthResponse, which trades the code for tokens through AuthGateway. Sign-out goes through
 * the OpenLink message from getLogoutNavigationMessage and is recognised on return by
 * isLogoutIntent. Both redirect URIs come from the companion constants.
 */
package ru.welsavia.sbervs.network

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.dmdev.rxpm.navigation.NavigationMessage
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.ui.OpenLink

/**
 * Browser sign-in: the server's authorize page redirects to sbervs://authorize?code=…, the sign-out
 * page to sbervs://logout; both come back to MainActivity.onNewIntent.
 */
class AuthHelper(
    private val authGateway: AuthGateway,
    private val networkConfig: NetworkConfig,
    private val authConfig: AuthConfig,
    authStateStorage: AuthStateStorage
) {

    fun performAuthorizationRequest(activity: Activity) {
        // appendQueryParameter URL-encodes values, so the redirect URI travels as
        // sbervs%3A%2F%2Fauthorize.
        val uri = Uri.parse("${networkConfig.authUrl}o/authorize/").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", authConfig.clientId)
            .appendQueryParameter("redirect_uri", LOGIN_REDIRECT_URI)
            .build()
        // Nothing here waits for the sign-in; its outcome comes back only through the redirect
        // intent.
        CustomTabsIntent.Builder().build().launchUrl(activity, uri)
    }

    fun isLoginIntent(intent: Intent): Boolean = intent.isRedirect(LOGIN_REDIRECT_URI)

    fun isLogoutIntent(intent: Intent): Boolean = intent.isRedirect(LOGOUT_REDIRECT_URI)

    /**
     * Exchanges the code of the login redirect for tokens; a redirect without a code fails.
     */
    fun handleAuthResponse(uri: Uri?): Completable {
        // A null uri, or a redirect carrying error instead of code, takes the error branch. The
        // message then shows the error parameter, or null.
        val code = uri?.getQueryParameter("code")
            ?: return Completable.error(IllegalStateException("No auth code: ${uri?.getQueryParameter("error")}"))
        // The exchange runs on the IO scheduler, and completion is observed on the main thread.
        return authGateway.exchangeAuthorizationCode(code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Opens the server's sign-out page, which ends the web session and redirects to the logout
     * intent.
     */
    fun getLogoutNavigationMessage(): Single<NavigationMessage> = Single.just(
        OpenLink(
            Uri.parse("${networkConfig.authUrl}logout/").buildUpon()
                .appendQueryParameter("next", LOGOUT_REDIRECT_URI)
                .build()
                .toString()
        )
    )

    private fun Intent.isRedirect(redirectUri: String): Boolean {
        val redirect = Uri.parse(redirectUri)
        return action == Intent.ACTION_VIEW && data?.scheme == redirect.scheme && data?.host == redirect.host
    }

    /**
     * Both URIs share the sbervs scheme and differ only in host, which is the part isRedirect
     * tells them apart by.
     */
    companion object {
        const val LOGIN_REDIRECT_URI = "sbervs://authorize"
        const val LOGOUT_REDIRECT_URI = "sbervs://logout"
    }
}
