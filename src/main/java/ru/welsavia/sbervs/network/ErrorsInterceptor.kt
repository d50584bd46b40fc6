/*
 * Checks connectivity before each request, sends it, then inspects the status. Only a 401 triggers
 * recovery. Under a lock, the interceptor either reuses a token another call already stored or
 * runs a synchronous refresh through AuthApi that saves the new pair. It then resends the request
 * with the new Bearer header.
 */
package ru.welsavia.sbervs.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.NetworkHelper
import ru.welsavia.sbervs.system.ResourceHelper

/**
 * Connection failures become NetworkErrorException. On 401 the stored refresh token is exchanged
 * once and the request repeated with the new access token; any other status is passed on, for
 * handleApiResponse to turn into ApiErrorException.
 */
class ErrorsInterceptor(
    private val authApi: AuthApi,
    private val authConfig: AuthConfig,
    private val authStateStorage: AuthStateStorage,
    private val resourceHelper: ResourceHelper,
    private val networkHelper: NetworkHelper
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // With no active network the call fails at once, before anything is sent.
        if (!networkHelper.isNetworkAvailable()) throw NetworkErrorException()
        // Remembered before sending, so that after a 401 the code can tell whether the stored
        // token has changed since.
        val sentToken = authStateStorage.accessToken
        val response = proceed(chain, null)
        if (response.code() != 401) return response

        // For example, two calls both send token A and both get 401. The first to take the lock
        // refreshes to B and stores it. The second then sees B differs from A and reuses B instead
        // of refreshing again.
        val newToken = synchronized(this) {
            // Another call may have refreshed the token meanwhile.
            authStateStorage.accessToken.takeIf { it != sentToken } ?: refresh()
        } ?: return response
        // The 401 response is closed so its connection is released before the retry. When no new
        // token was obtained, the 401 is returned instead.
        response.close()
        return proceed(chain, newToken)
    }

    private fun refresh(): String? {
        // With no refresh token, the null result makes intercept hand back the original 401.
        val refreshToken = authStateStorage.refreshToken ?: return null
        // Retrofit gives a null body for a non-2xx answer, so a rejected refresh also returns null
        // and leaves the stored tokens untouched.
        val tokens = try {
            authApi.refreshToken(authConfig.clientSecret, authConfig.clientId, refreshToken, "refresh_token")
                .execute().body()
        } catch (e: IOException) {
            throw NetworkErrorException(e)
        } ?: return null
        // Both tokens are replaced; the refresh token from this response supersedes the old one.
        authStateStorage.accessToken = tokens.accessToken
        authStateStorage.refreshToken = tokens.refreshToken
        return tokens.accessToken
    }

    private fun proceed(chain: Interceptor.Chain, token: String?): Response {
        // With a null token the request keeps the headers earlier interceptors set; a non-null
        // token replaces the authorization header.
        val request = if (token == null) chain.request() else chain.request().newBuilder()
            .header(
                resourceHelper.getString(R.string.authorization_header_key),
                resourceHelper.getString(R.string.bearer_token, token)
            )
            .build()
        return try {
            chain.proceed(request)
        } catch (e: IOException) {
            // NetworkErrorException is itself an IOException, so it is rethrown as is rather than
            // wrapped a second time.
            throw e as? NetworkErrorException ?: NetworkErrorException(e)
        }
    }
}
