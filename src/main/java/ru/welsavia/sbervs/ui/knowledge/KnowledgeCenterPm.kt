/*
 * Presentation model for a paged, searchable list of materials that are not the user's own. A
 * paginator fetches pages through the interactor, filtering by the current search text. Debounced
 * search edits and filter changes reload the first page and scroll the list to the top. The first
 * list the paginator yields is combined with the auth headers into one state. Clear, back, search
 * and filter actions switch the search mode or send navigation messages, and material clicks are
 * tracked for analytics before navigating.
 */
package ru.welsavia.sbervs.ui.knowledge

import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import me.dmdev.rxpm.widget.inputControl
import ru.welsavia.sbervs.analytics.AnalyticsEvent
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterScreenOpen
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialArticleClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialAudioClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialBookClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialSelectionClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialVideoClick
import ru.welsavia.sbervs.domain.material.GetFilteredMaterialsInteractor
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.MaterialSelected
import ru.welsavia.sbervs.ui.OpenFilter
import ru.welsavia.sbervs.ui.common.LoaderScreenPm
import ru.welsavia.sbervs.ui.common.RxPagination
import ru.welsavia.sbervs.ui.common.RxPaginationHelper
import timber.log.Timber
import java.util.concurrent.TimeUnit

class KnowledgeCenterPm(
    private val getFilteredMaterialsInteractor: GetFilteredMaterialsInteractor,
    private val filtersGateway: FiltersGateway,
    private val authGateway: AuthGateway,
    reloadHelper: ReloadHelper
) : LoaderScreenPm() {

    companion object {
        const val DEFAULT_SEARCH_QUERY_VALUE = ""
        const val FIRST_PAGE_NUMBER = 1

        /**
         * The debounce waits 1000 ms after the last keystroke, and queries must be empty or at
         * least 2 characters long.
         */
        private const val SEARCH_QUERY_DEBOUNCE_IN_MILLIS = 1000L
        private const val SEARCH_QUERY_EMPTY_LENGTH = 0
        private const val SEARCH_QUERY_MIN_LENGTH = 2
    }

    /**
     * Holds the first list the paginator yields, paired with the auth headers, so the view gets
     * both together.
     */
    val allDataWithAuthHeaders = State<Pair<List<Material>, Map<String, String>>>()
    val mode = State(Mode.SEARCH_CLOSED)
    val searchQuery = inputControl()
    val clearAction = Action<Unit>()
    /**
     * The screen's own back, so that passing it on to super.backAction does not come back here.
     */
    override val backAction = Action<Unit>()
    val toolbarTitleClicks = Action<Unit>()
    val openSearchAction = Action<Unit>()
    val filterButtonClicks = Action<Unit>()
    /**
     * Each page request reads the search text at call time and uses it for both the name and the
     * description filter. A reload after the query changes therefore picks up the new text.
     */
    val paginator: RxPagination<Material> = RxPaginationHelper(
        firstPage = FIRST_PAGE_NUMBER,
        reloadHelper = reloadHelper
    ) { page: Int, pageSize: Int ->
        getFilteredMaterialsInteractor.execute(
            isMyMaterials = false,
            pageNumber = page,
            pageSize = pageSize,
            filterName = searchQuery.text.value,
            filterDescription = searchQuery.text.value
        )
    }

    /**
     * take(1) limits this stream to the paginator's first emission, so later pages never reach
     * allDataWithAuthHeaders.
     */
    private val allData = paginator.allData().take(1)
    private val authHeaders = State<Map<String, String>>()

    val scrollToTop = Command<Unit>()
    val materialSelected = Action<Material>()

    override fun onCreate() {
        super.onCreate()
        // combineLatest waits until both sources have emitted, then passes each pair on to the
        // state.
        Observables.combineLatest(
            allData,
            authGateway.getAuthExtraHeaders().toObservable()
        )
            .handleError()
            .subscribeBy(
                onError = { Timber.e(it) },
                onNext = { allDataWithAuthHeaders.consumer.accept(it) }
            )
            .untilDestroy()

        authGateway.getAuthExtraHeaders()
            .subscribe(authHeaders.consumer)
            .untilDestroy()

        openSearchAction.observable
            .map { Mode.SEARCH_OPENED }
            .subscribe(mode.consumer)
            .untilDestroy()

        // The first press clears non-empty text; a press while the text is already empty closes
        // the search.
        clearAction.observable.subscribe {
            if (searchQuery.text.value.isEmpty()) {
                mode.consumer.accept(Mode.SEARCH_CLOSED)
            } else {
                searchQuery.text.consumer.accept(DEFAULT_SEARCH_QUERY_VALUE)
            }
        }.untilDestroy()

        // An open search is closed first, and only a back press with search closed reaches the
        // parent's back handling.
        backAction.observable.subscribe {
            if (mode.value == Mode.SEARCH_OPENED) {
                mode.consumer.accept(Mode.SEARCH_CLOSED)
            } else {
                super.backAction.consumer.accept(Unit)
            }
        }.untilDestroy()

        searchQuery.text.observable
            .debounce(SEARCH_QUERY_DEBOUNCE_IN_MILLIS, TimeUnit.MILLISECONDS)
            .filter { it.length == SEARCH_QUERY_EMPTY_LENGTH || it.length >= SEARCH_QUERY_MIN_LENGTH }
            .skip(1)
            .doOnNext { scrollToTop.consumer.accept(Unit) }
            .map { }
            .subscribe(paginator.reloadFirstPage())
            .untilDestroy()

        filterButtonClicks.observable
            .track(EventFilterScreenOpen())
            .subscribe { sendNavigationMessage(OpenFilter()) }
            .untilDestroy()

        // Only true is ever pushed here, so this subscription shows the no-data message but never
        // hides it.
        paginator.allData()
            .filter { it.isEmpty() }
            .map { true }
            .subscribe(noDataMessageVisibility.consumer)
            .untilDestroy()

        // Only errors of the first page and unauthorized responses are handled
        paginator.error()
            .filter { it.page == paginator.firstPageNumber() || (it.cause is ApiErrorException && (it.cause as ApiErrorException).code == 401) }
            .doOnNext { handleError(it.cause!!) }
            .subscribe()
            .untilDestroy()

        repeat.observable.subscribe {
            paginator.repeat().accept(Unit)
        }.untilDestroy()

        // The full-screen loader shows while reloading, or while loading before any page has been
        // loaded. Loading page 3 after page 2 keeps it hidden because lastPageNumber is no longer
        // EMPTY_PAGE_NUMBER.
        Observables.combineLatest(paginator.isLoading(), paginator.isReloading())
            .map { (isLoading, isReloading) ->
                isReloading || (isLoading && paginator.lastPageNumber() == RxPagination.EMPTY_PAGE_NUMBER)
            }
            .subscribe(loadingVisibility.consumer)
            .untilDestroy()

        // A filter change reloads from the first page immediately, with no debounce, and scrolls
        // to the top first.
        filtersGateway.filtersChanged()
            .doOnNext { scrollToTop.consumer.accept(Unit) }
            .subscribe(paginator.reloadFirstPage())
            .untilDestroy()

        materialSelected.observable
            .doOnNext {
                // The event is tracked before the navigation message is sent; types with no event
                // are not tracked.
                it.getTypeMaterialEvent()?.let { event ->
                    event.track()
                }
            }
            .subscribe { material ->
                sendNavigationMessage(MaterialSelected(material))
            }
            .untilDestroy()
    }

    /**
     * Maps the material's concrete type to its click event, or to null for any other type.
     */
    private fun Material.getTypeMaterialEvent(): AnalyticsEvent? {
        return when (this) {
            is MaterialSimpleBook -> EventMaterialBookClick()
            is MaterialAudioBook -> {
                EventMaterialBookClick()
                EventMaterialAudioClick()
            }
            is MaterialVideo -> EventMaterialVideoClick()
            is MaterialSelection -> EventMaterialSelectionClick()
            is MaterialArticle -> EventMaterialArticleClick()
            else -> null
        }
    }

    /**
     * SEARCH_CLOSED is the initial mode.
     */
    enum class Mode {
        SEARCH_OPENED, SEARCH_CLOSED
    }
}
