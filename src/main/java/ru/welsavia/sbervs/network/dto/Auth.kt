/*
 * Plain token holder that is not a JSON:API resource and carries no Json name annotations.
 */
package ru.welsavia.sbervs.network.dto

data class Auth(
        val accessToken: String,
        val tokenType: String,
        val expiresIn: Long,
        val refreshToken: String
)
