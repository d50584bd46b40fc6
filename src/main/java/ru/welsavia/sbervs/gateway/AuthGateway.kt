/*
 * Keeps the sign-in tokens in AuthStateStorage and builds request data from them.
 * exchangeAuthorizationCode writes the access and refresh tokens that getAuthExtraHeaders later
 * reads, and logout clears them, so the header reflects whichever of these ran last.
 */
package ru.welsavia.sbervs.gateway

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Single
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.network.AuthApi
import ru.welsavia.sbervs.network.AuthConfig
import ru.welsavia.sbervs.storage.AuthStateStorage

class AuthGateway(
    private val context: Context,
    private val authApi: AuthApi,
    private val authConfig: AuthConfig,
    private val authStateStorage: AuthStateStorage
) {

    fun logout() {
        authStateStorage.accessToken = null
        authStateStorage.refreshToken = null
    }

    /**
     * Tokens are stored only when the exchange succeeds, and ignoreElement drops the response, so
     * callers see only completion or an error.
     */
    fun exchangeAuthorizationCode(authCode: String): Completable {
        return authApi.exchangeAuthCode(
            clientSecret = authConfig.clientSecret,
            clientId = authConfig.clientId,
            code = authCode,
            redirectUri = "sbervs://authorize",
            grantType = "authorization_code"
        ).doOnSuccess { response ->
            authStateStorage.apply {
                accessToken = response.accessToken
                refreshToken = response.refreshToken
            }
        }.ignoreElement()
    }

    fun getAuthExtraHeaders(): Single<Map<String, String>> {
        // fromCallable reads the token at each subscription, not when the Single is created, so a
        // later logout or exchange is picked up.
        return Single.fromCallable {
            authStateStorage.accessToken
        }.map {
            mapOf(
                context.getString(R.string.authorization_header_key) to context.getString(
                    R.string.bearer_token,
                    it
                )
            )
        }
    }

    /**
     * Plain string concatenation: the configured callback URL followed by the given url, with no
     * separator added.
     */
    fun getTokenAuthRedirectUrl(url: String): String = authConfig.authCallbackUrl + url
}
