/*
 * Requests one page of education categories with a null parent id and converts each one into a
 * FilterTag. The parent id is resolved through the category's document, and a child is dropped
 * when its id equals the id of a root tag.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.ServerApi

class CategoriesGateway(
    private val api: ServerApi
) {

    /**
     * Because the map runs after observeOn, the conversion and filtering run on the main thread. A
     * non-numeric id makes toInt throw, which fails the Single.
     */
    fun getCategories(): Single<List<FilterTag>> {
        // Example: tags (id 5, no parent) and (id 5, parent 2) leave only the first. The root list
        // is rebuilt for each item checked.
        return api.getEducationCategories(
            parentId = PARENT_ID,
            pageNumber = PAGE_NUMBER,
            pageSize = PAGE_SIZE
        ).handleApiResponse()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { document ->
                document.map { category ->
                    FilterTag(
                        id = category.id.toInt(),
                        parentId = category.parent?.get(category.document)?.id?.toInt(),
                        name = category.name
                    )
                }.toMutableList().apply {
                    // Drops child tags whose id matches the id of a root tag
                    removeAll { item ->
                        item.parentId != null && filter { it.parentId == null }.any { it.id == item.id }
                    }
                }
            }
    }

    companion object {
        private val PARENT_ID = null
        private const val PAGE_NUMBER = 1
        /**
         * Only the first page of 200 is loaded, so any categories past that are not returned.
         */
        private const val PAGE_SIZE = 200
    }
}
