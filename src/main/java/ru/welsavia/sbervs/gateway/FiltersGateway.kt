/*
 * Declares the filter contract: a settable confirmed state and a read-only temporary state.
 * Changes to the temporary category tags, project tags and type are exposed as observables and
 * made through their setters, alongside a reset to defaults, a check for default values, and a
 * change signal.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Observable
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.domain.filter.FiltersState
import ru.welsavia.sbervs.domain.filter.TypeFilter

interface FiltersGateway {

    var confirmedFilterState: FiltersState

    val tempFilterState: FiltersState

    val tempCategoryTagsWithoutChilds: Observable<Set<FilterTag>>

    val tempCategoryTags: Observable<Set<FilterTag>>

    val tempProjectTags: Observable<Set<FilterTag>>

    val tempTypeFilter: Observable<TypeFilter>

    fun setDefault()

    fun checkFilterIsDefault(): Observable<Boolean>

    fun setTempCategoryTags(tags: Set<FilterTag>)

    fun setTempProjectTags(tags: Set<FilterTag>)

    fun setTempFilterType(typeFilter: TypeFilter)

    fun filtersChanged(): Observable<Unit>
}
