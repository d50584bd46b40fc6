/*
 * Keeps a temporary filter state, edited in three parts through relays, and a confirmed state that
 * is replaced whole. Getters expose the relays through hide(), so callers can observe them but
 * cannot push values. A combineLatest started at construction recomputes whether the temporary
 * state equals a default FiltersState whenever any part changes.
 */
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

    private val tempTypeFilterRelay = BehaviorRelay.createDefault(TypeFilter())

    private val filterIsDefault = BehaviorRelay.createDefault<Boolean>(false)

    init {
        // The combiner ignores its arguments and reads the relays' current values through
        // tempFilterState. All three relays start with a value, so it emits once on subscribe,
        // replacing the initial false.
        Observable.combineLatest(
            tempTypeFilterRelay.hide(),
            tempProjectsFilter.hide(),
            tempCategoriesFilter.hide(),
            Function3<TypeFilter, Set<FilterTag>, Set<FilterTag>, Boolean> { _, _, _ ->
                tempFilterState == defaultFilter
            }
        ).subscribe(filterIsDefault)
    }


    /**
     * Each relay was created with a default, so value is never null here.
     */
    override val tempFilterState: FiltersState get() {
        return FiltersState(
            tempTypeFilterRelay.value!!,
            tempProjectsFilter.value!!,
            tempCategoriesFilter.value!!
        )
    }

    override val tempTypeFilter: Observable<TypeFilter> get() = tempTypeFilterRelay.hide()

    override val tempProjectTags: Observable<Set<FilterTag>> get() = tempProjectsFilter.hide()

    override val tempCategoryTags: Observable<Set<FilterTag>> get() = tempCategoriesFilter.hide()

    /**
     * Drops every tag whose parentId matches the id of another tag in the same set. For example,
     * {A(id 1), B(parentId 1)} becomes {A}. A child whose parent is absent stays.
     */
    override val tempCategoryTagsWithoutChilds: Observable<Set<FilterTag>> get() {
        return tempCategoryTags.map { tags ->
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
        tempTypeFilterRelay.accept(typeFilter)
    }

    override fun setTempProjectTags(tags: Set<FilterTag>) {
        tempProjectsFilter.accept(tags)
    }

    override fun setTempCategoryTags(tags: Set<FilterTag>) {
        tempCategoriesFilter.accept(tags)
    }


    override var confirmedFilterState: FiltersState
        get() = confirmedFiltersState.value!!
        set(filtersState) {
            confirmedFiltersState.accept(filtersState)
        }

    override fun filtersChanged(): Observable<Unit> {
        // skip(1) drops the value replayed on subscribe, so only later assignments emit, even
        // equal ones.
        return confirmedFiltersState.skip(1).map { Unit }
    }

    override fun checkFilterIsDefault(): Observable<Boolean> = filterIsDefault.hide()

    /**
     * These are three separate accepts, so checkFilterIsDefault can emit intermediate results
     * before the final one.
     */
    override fun setDefault() {
        tempProjectsFilter.accept(emptySet())
        tempCategoriesFilter.accept(emptySet())
        tempTypeFilterRelay.accept(TypeFilter())
    }
}
