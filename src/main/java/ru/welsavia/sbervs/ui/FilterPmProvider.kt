/*
 * Acts as a factory function that builds a FilterPm from dependencies looked up in the Koin
 * context.
 */
package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.domain.filter.CheckTempFiltersConfirmedInteractor
import ru.welsavia.sbervs.domain.filter.ConfirmFilterInteractor
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.ui.filter.FilterPm

internal class FilterPmProvider(
    private val applicationContext: Context
) : () -> FilterPm {

    /**
     * Each call looks the dependencies up again and constructs a new FilterPm, so argument order
     * must match the FilterPm constructor.
     */
    override fun invoke(): FilterPm =
        FilterPm(
            applicationContext.get<ConfirmFilterInteractor>(),
            applicationContext.get<FiltersGateway>(),
            applicationContext.get<CheckTempFiltersConfirmedInteractor>()
        )

}
