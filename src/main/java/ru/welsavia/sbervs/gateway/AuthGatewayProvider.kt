/*
 * Builds an AuthGateway on each invocation from the Android context, AuthApi, AuthConfig and
 * AuthStateStorage, all looked up in the supplied Koin context.
 */
package ru.welsavia.sbervs.gateway

import ru.welsavia.sbervs.network.AuthApi
import ru.welsavia.sbervs.network.AuthConfig
import ru.welsavia.sbervs.storage.AuthStateStorage

internal class AuthGatewayProvider(private val applicationContext: org.koin.dsl.context.Context) : Function0<AuthGateway> {

    /**
     * Nothing is cached here; every call resolves the four dependencies again.
     */
    override fun invoke(): AuthGateway = AuthGateway(
            this.applicationContext.get<android.content.Context>(),
            this.applicationContext.get<AuthApi>(),
            this.applicationContext.get<AuthConfig>(),
            this.applicationContext.get<AuthStateStorage>()
    )

}
