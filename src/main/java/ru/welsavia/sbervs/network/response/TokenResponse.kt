/*
 * Maps the snake_case token JSON fields, keeping expiresIn as a string.
 */
package ru.welsavia.sbervs.network.response

import com.squareup.moshi.Json

data class TokenResponse(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "token_type") val tokenType: String,
    @Json(name = "expires_in") val expiresIn: String,
    @Json(name = "refresh_token") val refreshToken: String
)
