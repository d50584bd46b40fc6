/*
 * Acts as a factory function. Each call resolves the recent-materials DAO, Moshi and the server
 * API from the Koin context and passes them, in that order, to a new MaterialsGateway.
 */
package ru.welsavia.sbervs.gateway

import com.squareup.moshi.Moshi

import org.koin.dsl.context.Context

import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao
import ru.welsavia.sbervs.network.ServerApi

internal class MaterialsGatewayProvider constructor(
    private val applicationContext: Context
) : () -> MaterialsGateway {
    override fun invoke(): MaterialsGateway {
        // The provider keeps no state beyond the context, so every call looks up its dependencies
        // again.
        val recentMaterialsDao = applicationContext.get<RecentMaterialsDao>()
        val moshi = applicationContext.get<Moshi>()
        val serverApi = applicationContext.get<ServerApi>()
        return MaterialsGateway(
            recentMaterialsDao,
            moshi,
            serverApi
        )
    }
}
