/*
 * Acts as a factory function that builds a HomePm from the recent-materials and saved-materials
 * interactors found in the Koin context.
 */
package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.domain.downloads.GetSavedMaterialsInteractor
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.ui.home.HomePm

internal class HomePmProvider(private val applicationContext: Context) : () -> HomePm {
    /**
     * Each invoke constructs a new HomePm.
     */
    override fun invoke(): HomePm {
        return HomePm(
            applicationContext.get<GetRecentMaterialsInteractor>(),
            applicationContext.get<GetSavedMaterialsInteractor>()
        )
    }
}
