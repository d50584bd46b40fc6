/*
 * Applies or discards the pending temporary filter selection held by FiltersGateway. On confirm,
 * it tracks an analytics event for each non-empty part (type filters, project tags, category tags)
 * and then makes the temp state the confirmed one. On cancel, it restores each temp part from the
 * confirmed state.
 */
package ru.welsavia.sbervs.domain.filter

import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterApplyActivityTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterApplyCategoriesTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterApplyProjectsTap
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.FiltersGateway

class ConfirmFilterInteractor(private val filtersGateway: FiltersGateway) {
    fun execute(confirmed: Boolean) {
        filtersGateway.run {
            if (confirmed) {
                if (tempFilterState.typeFilter.appliedFilters.isNotEmpty())
                    // The applied filters are reported as their toString text.
                    track(EventFilterApplyActivityTap(tempFilterState.typeFilter.appliedFilters.toString()))
                if (tempFilterState.projectTags.isNotEmpty())
                    track(EventFilterApplyProjectsTap(true))
                if (tempFilterState.categoryTags.isNotEmpty())
                    track(EventFilterApplyCategoriesTap(true))
                confirmedFilterState = tempFilterState
            } else {
                // Restores each part through its own gateway setter rather than replacing the temp
                // state object as a whole.
                setTempFilterType(confirmedFilterState.typeFilter)
                setTempProjectTags(confirmedFilterState.projectTags)
                setTempCategoryTags(confirmedFilterState.categoryTags)
            }
        }
    }
}
