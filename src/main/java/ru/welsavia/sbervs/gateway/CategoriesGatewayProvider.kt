/*
 * Supplies a new CategoriesGateway on each call, built around the ServerApi resolved from the held
 * Koin context.
 */
package ru.welsavia.sbervs.gateway

import ru.welsavia.sbervs.network.ServerApi

internal class CategoriesGatewayProvider(private val applicationContext: org.koin.dsl.context.Context) : Function0<CategoriesGateway> {

    override fun invoke(): CategoriesGateway = CategoriesGateway(this.applicationContext.get<ServerApi>())

}
