/*
 * Drives a screen that shows one material selection followed by the materials it contains, loaded
 * page by page. onCreate loads the selection by materialId into materialSelection. That state then
 * feeds the paginator's page loader, the recent-materials call and the combined list that also
 * carries auth headers. The paginator's streams drive the no-data message, the loader and error
 * handling, and repeat retries through it. Share and material clicks are tracked for analytics and
 * turned into a share intent or a navigation message.
 */
package ru.welsavia.sbervs.ui.selection

import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.analytics.AnalyticsEvent
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialArticleClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialAudioClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialBookClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialSelectionClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventMaterialVideoClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventShareMaterialButtonClick
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.domain.material.GetSelectionMaterialsInteractor
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.MaterialNotFoundMessage
import ru.welsavia.sbervs.ui.MaterialSelected
import ru.welsavia.sbervs.ui.common.LoaderScreenPm
import ru.welsavia.sbervs.ui.common.RxPagination
import ru.welsavia.sbervs.ui.common.RxPaginationHelper
import timber.log.Timber

class SelectionPm(
    private val materialId: Int,
    private val outIntentsHelper: OutIntentsHelper,
    private val exceptionLoggerGateway: ExceptionLoggerGateway,
    private val authGateway: AuthGateway,
    private val getMaterialWithRefreshingInteractor: GetMaterialWithRefreshingInteractor,
    private val getSelectionMaterialsInteractor: GetSelectionMaterialsInteractor,
    private val addRecentMaterialInteractor: AddRecentMaterialInteractor,
    reloadHelper: ReloadHelper
) : LoaderScreenPm() {

    /**
     * Filled once the interactor started in onCreate emits. Until then, page loads and the
     * combined list produce nothing, since both wait on this state.
     */
    val materialSelection = State<MaterialSelection>()

    /**
     * The combined list, with the selection first and then the loaded materials, paired with the
     * extra auth headers for the view.
     */
    val materialsWithAuthHeaders = State<Pair<List<Material>, Map<String, String>>>()

    val materials = State<List<Material>>()

    val materialSelectedClicks = Action<Material>()
    val shareMaterialMenuButtonClicks = Action<Unit>()

    /**
     * Each page request waits for the current selection and asks for that page of its materialIds.
     * firstOrError takes only the first result, so later selection emissions do not run the
     * request again.
     */
    val paginator: RxPagination<Material> = RxPaginationHelper<Material>(
        reloadHelper = reloadHelper
    ) { pageNumber, pageSize ->
        materialSelection.observable
            .flatMapSingle { selection ->
                getSelectionMaterialsInteractor.execute(selection.materialIds, pageNumber, pageSize)
            }
            .firstOrError()
    }

    /**
     * Accumulated materials from all pages loaded so far; used as the second source of the
     * combined list.
     */
    private val otherMaterial = paginator.allData()

    override fun onCreate() {
        super.onCreate()

        // If the id belongs to another material type, the cast throws inside map. That error
        // reaches the error handler below.
        getMaterialWithRefreshingInteractor.execute(materialId)
            .map { (it as MaterialSelection) }
            .subscribe(
                materialSelection.consumer,
                {
                    // Any failure, including a wrong type, is logged before the not-found message
                    // is sent.
                    exceptionLoggerGateway.log(it.toString())
                    sendNavigationMessage(MaterialNotFoundMessage())
                }
            )
            .untilDestroy()

        // Every emitted selection, including each refresh, triggers one more recent-material call.
        materialSelection.observable
            .flatMapCompletable {
                addRecentMaterialInteractor.execute(it)
            }
            .subscribe()
            .untilDestroy()

        // An empty list shows the no-data message and a list with materials hides it.
        paginator.allData()
            .map { it.isEmpty() }
            .subscribe(noDataMessageVisibility.consumer)
            .untilDestroy()

        // Only errors of the first page and unauthorized errors are shown on screen
        paginator.error()
            .filter {
                // && binds tighter than ||: an error on a later page passes only if its cause is
                // an ApiErrorException with code 401.
                it.page == paginator.firstPageNumber() ||
                        it.cause is ApiErrorException && (it.cause as ApiErrorException).code == 401
            }
            .doOnNext {
                // The cause of a passed error is asserted non-null before being handled.
                handleError(it.cause!!)
            }
            .subscribe()
            .untilDestroy()

        repeat.observable
            .subscribe {
                // Forwards each retry tap to the paginator's repeat consumer.
                paginator.repeat().accept(Unit)
            }
            .untilDestroy()

        // Emits only once all three sources have a value. The list holds the selection itself
        // first, then the loaded materials.
        Observables.combineLatest(
            materialSelection.observable,
            otherMaterial,
            authGateway.getAuthExtraHeaders().toObservable()
        )
            .handleError()
            .subscribeBy(
                onError = { Timber.e(it) },
                onNext = { (selection, data, headers) ->
                    val material = mutableListOf<Material>(selection)
                    material += data
                    materialsWithAuthHeaders.consumer.accept(material to headers)
                }
            )
            .untilDestroy()

        // The loader shows while reloading, or while loading before any page exists. Example:
        // loading true, reloading false and last page 2 gives false, so later pages load without
        // it.
        Observables.combineLatest(
            paginator.isLoading(),
            paginator.isReloading()
        )
            .map { (loading, reloading) ->
                reloading || loading && paginator.lastPageNumber() == RxPagination.EMPTY_PAGE_NUMBER
            }
            .subscribe(loadingVisibility.consumer)
            .untilDestroy()

        shareMaterialMenuButtonClicks.observable
            .track(EventShareMaterialButtonClick())
            .subscribe {
                // Shares by the id the screen was opened with, not by the loaded selection object.
                outIntentsHelper.shareMaterial(materialId)
            }
            .untilDestroy()

        // The analytics event is tracked before navigation. A type without an event still
        // navigates, just untracked.
        materialSelectedClicks.observable
            .doOnNext { material ->
                getTypeMaterialEvent(material)?.let { track(it) }
            }
            .subscribe {
                sendNavigationMessage(MaterialSelected(it))
            }
            .untilDestroy()
    }

    /**
     * Maps the material's concrete type to its click event and returns null for any other subtype.
     */
    private fun getTypeMaterialEvent(material: Material): AnalyticsEvent? {
        return when (material) {
            is MaterialBook -> EventMaterialBookClick()
            is MaterialAudio -> EventMaterialAudioClick()
            is MaterialVideo -> EventMaterialVideoClick()
            is MaterialSelection -> EventMaterialSelectionClick()
            is MaterialArticle -> EventMaterialArticleClick()
            else -> null
        }
    }
}
