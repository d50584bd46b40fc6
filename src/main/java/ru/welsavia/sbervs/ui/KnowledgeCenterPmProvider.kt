/*
 * Acts as a factory function that assembles a KnowledgeCenterPm from four dependencies resolved
 * through the Koin context: the filtered-materials interactor, the filters and auth gateways, and
 * the reload helper.
 */
package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.domain.material.GetFilteredMaterialsInteractor
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.knowledge.KnowledgeCenterPm

internal class KnowledgeCenterPmProvider(private val applicationContext: Context) : () -> KnowledgeCenterPm {
    /**
     * Each call repeats the lookups and returns a separate KnowledgeCenterPm instance.
     */
    override fun invoke(): KnowledgeCenterPm {
        return KnowledgeCenterPm(
            applicationContext.get<GetFilteredMaterialsInteractor>(),
            applicationContext.get<FiltersGateway>(),
            applicationContext.get<AuthGateway>(),
            applicationContext.get<ReloadHelper>()
        )
    }
}
