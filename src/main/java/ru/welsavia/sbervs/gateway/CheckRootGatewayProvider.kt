/*
 * Builds a new CheckRootGateway each time it is invoked, using the Koin context given at
 * construction.
 */
package ru.welsavia.sbervs.gateway

import org.koin.dsl.context.Context

internal class CheckRootGatewayProvider constructor(
    private val applicationContext: Context
) : () -> CheckRootGateway {
    override fun invoke(): CheckRootGateway {
        // Resolved on every call rather than cached.
        val androidContext = applicationContext.get<android.content.Context>()
        return CheckRootGateway(
            androidContext
        )
    }
}
