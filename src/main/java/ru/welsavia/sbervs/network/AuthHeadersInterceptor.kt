/*
 * OkHttp interceptor that reads the access token from AuthStateStorage on each request. It sets
 * the authorization header, taking both the header name and the Bearer value format from string
 * resources.
 */
package ru.welsavia.sbervs.network

import okhttp3.Interceptor
import okhttp3.Response
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.ResourceHelper

/**
 * Adds the Bearer token when one is stored; without it the request goes out unchanged.
 */
class AuthHeadersInterceptor(
    private val authStateStorage: AuthStateStorage,
    private val resourceHelper: ResourceHelper
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read on every call, so a token stored by a refresh applies to the next
        // request without rebuilding the client.
        val token = authStateStorage.accessToken ?: return chain.proceed(chain.request())
        return chain.proceed(
            chain.request().newBuilder()
                .header(
                    resourceHelper.getString(R.string.authorization_header_key),
                    resourceHelper.getString(R.string.bearer_token, token)
                )
                .build()
        )
    }
}
