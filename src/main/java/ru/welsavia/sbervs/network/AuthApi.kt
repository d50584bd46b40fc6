/*
 * Retrofit declaration of two form-encoded grants sent to the same o/token/ path, exchanging an
 * authorization code and refreshing with a refresh token. Both answer with a TokenResponse.
 */
package ru.welsavia.sbervs.network

import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import ru.welsavia.sbervs.network.response.TokenResponse

/**
 * OAuth 2.0 token endpoint at NetworkConfig.authUrl.
 */
interface AuthApi {
    /**
     * The caller supplies grantType. Under OAuth 2.0 a code exchange uses "authorization_code",
     * and redirectUri must match the one sent to the authorize page.
     */
    @FormUrlEncoded
    @POST("o/token/")
    fun exchangeAuthCode(
        @Field("client_secret") clientSecret: String,
        @Field("client_id") clientId: String,
        @Field("code") code: String,
        @Field("redirect_uri") redirectUri: String,
        @Field("grant_type") grantType: String
    ): Single<TokenResponse>

    /**
     * Synchronous, because ErrorsInterceptor calls it from inside an OkHttp call.
     */
    @FormUrlEncoded
    @POST("o/token/")
    fun refreshToken(
        @Field("client_secret") clientSecret: String,
        @Field("client_id") clientId: String,
        @Field("refresh_token") refreshToken: String,
        @Field("grant_type") grantType: String
    ): Call<TokenResponse>
}
