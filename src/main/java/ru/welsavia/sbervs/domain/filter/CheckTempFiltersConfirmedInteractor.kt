package ru.welsavia.sbervs.domain.filter

import ru.welsavia.sbervs.gateway.FiltersGateway

// True when the temporary filter state equals the confirmed one
class CheckTempFiltersConfirmedInteractor(private val filtersGateway: FiltersGateway) {
    fun execute(): Boolean {
        // Uses FiltersState data-class equality, comparing type filter and both tag sets.
        return filtersGateway.confirmedFilterState == filtersGateway.tempFilterState
    }
}
