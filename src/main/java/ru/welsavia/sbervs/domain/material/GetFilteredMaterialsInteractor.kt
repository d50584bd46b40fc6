/*
 * Produces one page of materials. With the isMyMaterials flag it returns a generated page of
 * identical sample books. Otherwise it reads the confirmed filter state and turns the type,
 * project and category selections into comma-separated parameter strings. It then requests that
 * page from the materials gateway.
 */
package ru.welsavia.sbervs.domain.material

import io.reactivex.Single

import ru.welsavia.sbervs.domain.filter.Type
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway

class GetFilteredMaterialsInteractor(
    private val filtersGateway: FiltersGateway,
    private val materialsGateway: MaterialsGateway
) {
    /**
     * Every parameter is optional, but with isMyMaterials true a non-null pageSize is required,
     * and a non-null pageNumber too whenever pageSize is at least 1; otherwise the !! operators
     * throw a NullPointerException.
     */
    fun execute(
        isMyMaterials: Boolean = false,
        managementLevel: String? = null,
        pageNumber: Int? = null,
        pageSize: Int? = null,
        filterName: String? = null,
        filterDescription: String? = null
    ): Single<List<Material>> {
        return if (isMyMaterials) {
            // Stub page of sample books instead of the user's own materials
            Single.just<List<Material>>((1..pageSize!!).map {
                MaterialBook(
                    it,
                    "Большие данные. Революция, которая изменит то, как мы живем, работаем и мыслим",
                    "С появлением новой науки открылась удивительная возможность с точностью предсказывать, что произойдет в будущем в самых разных областях жизни. Большие данные — это наша растущая способность обрабатывать огромные массивы информации, мгновенно их анализировать и получать порой совершенно неожиданные выводы.",
                    "https://monster-book.com/sites/default/files/styles/sc290x400/public/books/bolshie-dannye.jpg?itok=cdDnijtI",
                    3.5f,
                    (pageNumber!! * pageSize + it).toLong(),
                    "Библиотека Alpina Publisher",
                    197,
                    "Виктор Майер-Шенбергер, Кеннет Куки",
                    "file:///android_asset/epub/sample1.epub",
                    "file:///android_asset/epub/sample1.epub"
                )
            })
        } else {
            // The filter state is read when execute runs, not when the returned Single is
            // subscribed.
            val appliedFilters = filtersGateway.confirmedFilterState.typeFilter.appliedFilters
            val typeParams =
                if (appliedFilters.isNotEmpty()) {
                    appliedFilters
                        .joinToString(",") { it.activityName }
                } else {
                    // With no type applied, the activityName of every Type is sent, so the type
                    // parameter is never null, unlike projects and categories.
                    Type.values().joinToString(",") { it.activityName }
                }
            val projectTags = filtersGateway.confirmedFilterState.projectTags
            val projectsParams =
                if (projectTags.isNotEmpty()) {
                    // Tag ids are joined in list order, so ids 3 and 7 become "3,7".
                    projectTags
                        .joinToString(",") { it.id.toString() }
                } else {
                    // Projects, and categories below, become null rather than an empty string when
                    // nothing is selected.
                    null
                }
            val categoryTags = filtersGateway.confirmedFilterState.categoryTags
            val categoriesParams =
                if (categoryTags.isNotEmpty()) {
                    categoryTags
                        .joinToString(",") { it.id.toString() }
                } else {
                    null
                }
            // Arguments are positional: categories first, then types, then projects, then a null
            // slot, with FilterMode.OR last.
            return materialsGateway.getMaterials(
                categoriesParams,
                typeParams,
                projectsParams,
                null,
                managementLevel,
                pageNumber,
                pageSize,
                filterName,
                filterDescription,
                FilterMode.OR
            )
        }
    }
}
