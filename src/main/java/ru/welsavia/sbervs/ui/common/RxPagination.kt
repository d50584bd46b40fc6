package ru.welsavia.sbervs.ui.common

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer

/**
 * Paged loading of items with reactive state.
 * @param loader takes 2 args and returns the Single with fetched list of items
 */
interface RxPagination<Item> {
    var loader: (page: Int, pageSize: Int) -> Single<List<Item>>
    fun itIsAll(): Observable<Boolean>
    fun isLoading(): Observable<Boolean>
    fun lastPage(): Observable<Pair<Int, List<Item>>>
    fun isReloading(): Observable<Boolean>
    fun allData(): Observable<List<Item>>
    /**
     * Each error carries the number of the page that failed to load.
     */
    fun error(): Observable<PaginatorException>
    fun loadNewPage(): Consumer<Unit>
    fun reloadFirstPage(): Consumer<Unit>
    fun clearAll(): Consumer<Unit>
    fun repeat(): Consumer<Unit>
    fun lastPageNumber(): Int
    fun firstPageNumber(): Int

    companion object {
        /**
         * Sentinel page number for when no page applies.
         */
        const val EMPTY_PAGE_NUMBER: Int = -1
    }
}
