package ru.welsavia.sbervs.network

/**
 * OAuth client settings. authCallbackUrl is a prefix: the target URL is appended to it as is.
 */
interface AuthConfig {
    val clientId: String
    val clientSecret: String
    val authCallbackUrl: String
}

class ProdAuthConfig : AuthConfig {
    override val clientId = "sbervs-android"
    override val clientSecret = "sbervs-secret"
    override val authCallbackUrl = "${ProdNetworkConfig().authUrl}token-login/?next="
}
