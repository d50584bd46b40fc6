/*
 * Emits, as one Single, the gateway's token-auth redirect URL for a given URL paired with the
 * gateway's auth extra headers; the URL is built only after the headers arrive, so a failed header
 * request fails the Single.
 */
package ru.welsavia.sbervs.domain

import io.reactivex.Single
import kotlin.Pair
import ru.welsavia.sbervs.gateway.AuthGateway

class GetUrlWithAuthExtraHeadersInteractor(private val authGateway: AuthGateway) {
    fun execute(url: String): Single<Pair<String, Map<String, String>>> {
        return authGateway.getAuthExtraHeaders().map {
            Pair(authGateway.getTokenAuthRedirectUrl(url), it)
        }
    }
}
