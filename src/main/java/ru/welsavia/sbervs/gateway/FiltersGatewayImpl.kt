package ru.welsavia.sbervs.gateway

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.functions.Function3
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.domain.filter.FiltersState
import ru.welsavia.sbervs.domain.filter.TypeFilter

class FiltersGatewayImpl : FiltersGateway {

    private val defaultFilter = FiltersState()

    private val confirmedFiltersState = BehaviorRelay.createDefault(defaultFilter)

    private val tempProjectsFilter = BehaviorRelay.createDefault<Set<FilterTag>>(emptySet())

    private val tempCategoriesFilter = BehaviorRelay.createDefault<Set<FilterTag>>(emptySet())

    private val tempTypeFilter = BehaviorRelay.createDefault(TypeFilter())

    private val filterIsDefault = BehaviorRelay.createDefault<Boolean>(false)

    init {
        // The lambda ignores its arguments and rereads all three relays, so it always compares the
        // full current temp state against the default. Every relay starts with a value, so this
        // emits immediately on construction.
        Observable.combineLatest(
            tempTypeFilter.hide(),
            tempProjectsFilter.hide(),
            tempCategoriesFilter.hide(),
            Function3<TypeFilter, Set<FilterTag>, Set<FilterTag>, Boolean> { _, _, _ ->
                getTempFilterState() != defaultFilter
            }
        ).subscribe(filterIsDefault)
    }


    override fun getTempFilterState(): FiltersState {
        return FiltersState(
            tempTypeFilter.value,
            tempProjectsFilter.value,
            tempCategoriesFilter.value
        )
    }

    override fun getTempTypeFilter(): Observable<TypeFilter> = tempTypeFilter.hide()

    override fun getTempProjectTags(): Observable<Set<FilterTag>> = tempProjectsFilter.hide()

    override fun getTempCategoryTags(): Observable<Set<FilterTag>> = tempCategoriesFilter.hide()

    /**
     * A tag is dropped only if its parent is also in the set. For example, {A(id 1), B(parent 1),
     * C(parent 9)} gives {A, C}.
     */
    override fun getTempCategoryTagsWithoutChilds(): Observable<Set<FilterTag>> {
        return getTempCategoryTags().map { tags ->
            // убираем из списка тэгов дочерние тэги
            val childs = mutableSetOf<FilterTag>()
            for (parent in tags) {
                for (child in tags) {
                    if (child.parentId == parent.id) {
                        childs.add(child)
                    }
                }
            }

            val parents = tags.toMutableSet()
            parents.removeAll(childs)
            parents
        }
    }


    override fun setTempFilterType(typeFilter: TypeFilter) {
        tempTypeFilter.accept(typeFilter)
    }

    override fun setTempProjectTags(tags: Set<FilterTag>) {
        tempProjectsFilter.accept(tags)
    }

    override fun setTempCategoryTags(tags: Set<FilterTag>) {
        tempCategoriesFilter.accept(tags)
    }


    override fun getConfirmedFilterState(): FiltersState = confirmedFiltersState.value

    override fun setConfirmedFilterState(filtersState: FiltersState) {
        confirmedFiltersState.accept(filtersState)
    }

    override fun filtersChanged(): Observable<Unit> {
        // Skips the value the relay replays on subscribe, so only later confirmations emit,
        // including ones equal to the current state.
        return confirmedFiltersState.skip(1).map { Unit }
    }

    override fun checkFilterIsDefault(): Observable<Boolean> = filterIsDefault.hide()

    /**
     * Each accept triggers the combineLatest above, so intermediate mixed states are emitted
     * before the final one.
     */
    override fun setDefault() {
        tempProjectsFilter.accept(emptySet())
        tempCategoriesFilter.accept(emptySet())
        tempTypeFilter.accept(TypeFilter())
    }
}
