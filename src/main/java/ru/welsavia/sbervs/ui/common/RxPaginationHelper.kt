/*
 * Loads a list page by page through the supplied loader and exposes the accumulated items, loading
 * flags and errors as Rx streams. Commands arrive through relays exposed as Consumers, and the
 * init block routes each one into a private method that subscribes to the loader. Each loaded page
 * goes through lastPage, whose subscriber appends it to one shared mutable list that allData
 * re-emits. A failed load sets an error flag that blocks further page loads until repeat or a
 * first-page reload clears it.
 */
package ru.welsavia.sbervs.ui.common

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import ru.welsavia.sbervs.network.NetworkErrorException
import ru.welsavia.sbervs.network.ReloadHelper

/**
 * Rx-based page-by-page loading helper.
 */
class RxPaginationHelper<Item>(
    pageSize: Int = DEFAULT_PAGE_SIZE,
    private val firstPage: Int = DEFAULT_FIRST_PAGE,
    val reloadHelper: ReloadHelper,
    override var loader: (Int, Int) -> Single<List<Item>>
) : RxPagination<Item> {

    companion object {
        private const val DEFAULT_FIRST_PAGE = 1
        private const val DEFAULT_PAGE_SIZE = 10
    }

    private enum class LoadAction {
        LOAD_NEW_PAGE,
        RELOAD_FIRST_PAGE
    }

    private var lastAction: LoadAction? = null

    private val data = BehaviorRelay.createDefault<List<Item>>(mutableListOf())

    private var pageNumber = firstPage
    private var loaderDisposable: Disposable? = null

    /**
     * It is created with a default value, so the subscription in init requests the first page
     * during construction.
     */
    private val loadNewPage = BehaviorRelay.createDefault(Unit)

    private val reloadFirstPage = BehaviorRelay.create<Unit>()

    private val repeat = BehaviorRelay.create<Unit>()

    private val clear = BehaviorRelay.create<Unit>()

    private val lastPage = BehaviorRelay.create<Pair<Int, List<Item>>>()

    private val pageLoadedExceptionCommand = BehaviorRelay.create<PaginatorException>()

    private val error = BehaviorRelay.createDefault(false)

    private val isLoadingState = BehaviorRelay.createDefault(false)

    private val isReloadingState = BehaviorRelay.createDefault(false)

    private var itIsAll = BehaviorRelay.createDefault(false)

    init {
        lastPage.subscribe {
            // Appends in place and pushes the same list again, so allData observers always get the
            // whole accumulated list.
            data.accept(data.value!!.apply { (this as MutableList<Item>).addAll(it.second) })
        }
        loadNewPage.subscribe { loadNewPage(pageSize) }
        reloadFirstPage.subscribe {
            error.accept(false)
            reloadFirstPage(pageSize)
        }
        repeat.subscribe {
            error.accept(false)
            // Throws if no load has ever started; clearAll does not reset lastAction.
            when (lastAction) {
                LoadAction.LOAD_NEW_PAGE -> loadNewPage.accept(Unit)
                LoadAction.RELOAD_FIRST_PAGE -> reloadFirstPage.accept(Unit)
                else -> throw IllegalStateException("Can't repeat last action. Last action is null.")
            }
        }
        clear.subscribe {
            pageNumber = firstPage
            data.accept(mutableListOf())
            // Sent after data is replaced, so this empty page appends nothing but resets
            // lastPageNumber to EMPTY_PAGE_NUMBER.
            lastPage.accept(RxPagination.EMPTY_PAGE_NUMBER to listOf())
            itIsAll.accept(false)
            isReloadingState.accept(false)
            loaderDisposable?.dispose()
        }
        pageLoadedExceptionCommand.subscribe {
            // While this flag is true, loadNewPage ignores requests until repeat or
            // reloadFirstPage sets it back to false.
            error.accept(true)
        }
        // Also fires at construction, because error starts as false, so reloadHelper.dispose()
        // runs then and on every later reset.
        error.hide().subscribe {
            if (!it) {
                reloadHelper.dispose()
            }
        }
    }

    override fun isLoading(): Observable<Boolean> = isLoadingState.hide()

    override fun isReloading(): Observable<Boolean> = isReloadingState.hide()

    override fun itIsAll(): Observable<Boolean> = itIsAll.hide()

    override fun allData(): Observable<List<Item>> = data.hide()

    override fun firstPageNumber(): Int = firstPage

    override fun lastPage(): Observable<Pair<Int, List<Item>>> = lastPage.hide()

    override fun lastPageNumber(): Int = lastPage.value?.first ?: RxPagination.EMPTY_PAGE_NUMBER

    override fun error(): Observable<PaginatorException> = pageLoadedExceptionCommand.hide()

    override fun loadNewPage(): Consumer<Unit> = loadNewPage

    override fun reloadFirstPage(): Consumer<Unit> = reloadFirstPage

    override fun repeat(): Consumer<Unit> = repeat

    override fun clearAll(): Consumer<Unit> = clear

    private fun loadNewPage(pageSize: Int) {
        // Ignores the request while a load runs, after an empty page has marked the end, or while
        // an error is pending.
        if (isLoadingState.value!! || itIsAll.value!! || error.value!!) return
        lastAction = LoadAction.LOAD_NEW_PAGE
        loaderDisposable = loader(pageNumber, pageSize)
            .doOnSubscribe {
                isLoadingState.accept(true)
            }
            .doOnEvent { _, _ -> isLoadingState.accept(false) }
            // A reload or clear that disposes the load skips doOnEvent, so the flag is reset here.
            .doOnDispose { isLoadingState.accept(false) }
            .subscribe(
                { onItemsLoaded(it, pageSize) },
                { onLoadError(pageNumber, it) })
    }

    private fun reloadFirstPage(pageSize: Int) {
        // Cancels any load in flight so its result cannot append after the reload.
        loaderDisposable?.dispose()
        pageNumber = firstPage
        lastAction = LoadAction.RELOAD_FIRST_PAGE
        loaderDisposable = loader(pageNumber, pageSize)
            .doOnSubscribe {
                isReloadingState.accept(true)
            }
            .doOnEvent { _, _ -> isReloadingState.accept(false) }
            .subscribe(
                {
                    (data.value as MutableList<Item>).clear()
                    // The old items are cleared only on success, so a failed reload leaves them in
                    // place.
                    onItemsLoaded(it, pageSize)
                },
                { onLoadError(pageNumber, it) })
    }

    private fun onItemsLoaded(items: List<Item>, pageSize: Int) {
        lastPage.accept(pageNumber to items)
        // Only an empty page marks the end. For example, with firstPage 1, if page 3 comes back
        // empty, itIsAll becomes true and pageNumber becomes 4.
        itIsAll.accept(items.isEmpty())
        pageNumber++
    }

    private fun onLoadError(pageNumber: Int, error: Throwable) {
        if (error is NetworkErrorException) {
            // On a network failure, repeat is also scheduled for reconnection, which clears the
            // error and retries lastAction.
            reloadHelper.reloadOnNetworkConnect { repeat.accept(Unit) }
        }
        // pageNumber is still the failed page, because the counter advances only on success.
        pageLoadedExceptionCommand.accept(PaginatorException(pageNumber, error))
    }
}
