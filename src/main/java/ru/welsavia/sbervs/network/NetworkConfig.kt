package ru.welsavia.sbervs.network

/**
 * Base addresses of the backend. Each ends with '/', as Retrofit requires of a base URL.
 */
interface NetworkConfig {
    val baseUrl: String
    val authUrl: String
    val feedbackUrl: String
    val shareMaterialUrl: String
}

/**
 * The server address is the system property sbervs.server.url.
 */
class ProdNetworkConfig : NetworkConfig {
    private val server: String = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)
    override val baseUrl = "${server}api/"
    override val authUrl = "${server}auth/"
    override val feedbackUrl = "${server}feedback/"
    override val shareMaterialUrl = "${server}materials/"

    companion object {
        const val SERVER_URL_PROPERTY = "sbervs.server.url"
        const val DEFAULT_SERVER_URL = "http://localhost:8089/"
    }
}
