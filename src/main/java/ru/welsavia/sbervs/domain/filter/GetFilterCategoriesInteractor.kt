/*
 * Fetches the categories, then takes the first temporary category-tag selection and pairs each
 * category with a selected flag, returning the pairs as a set.
 */
package ru.welsavia.sbervs.domain.filter

import io.reactivex.Single
import ru.welsavia.sbervs.gateway.CategoriesGateway
import ru.welsavia.sbervs.gateway.FiltersGateway

class GetFilterCategoriesInteractor(
    private val filtersGateway: FiltersGateway,
    private val categoriesGateway: CategoriesGateway
) {

    fun execute(): Single<Set<Pair<Boolean, FilterTag>>> =
        categoriesGateway.getCategories()
            .flatMap { categoriesList ->
                filtersGateway.tempCategoryTags
                    .firstOrError()
                    .map { selectedItems ->
                        categoriesList.map { tag ->
                            (selectedItems.isEmpty() || selectedItems.contains(tag) || selectedItems.any { it.id == tag.parentId }) to tag
                        }.toSet()
                    }
            }
}
