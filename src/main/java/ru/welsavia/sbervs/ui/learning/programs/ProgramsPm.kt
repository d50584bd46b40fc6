/*
 * Drives a screen of programs with one status. A paginator loads them through the streams
 * interactor in pages of 1000. Its data, errors and loading flags drive the empty placeholder,
 * error handling and loader visibility. Tapping a program or the add button fetches a URL with
 * headers and sends an OpenLink navigation message. Every subscription is made in onCreate and
 * released with untilDestroy.
 */
package ru.welsavia.sbervs.ui.learning.programs

import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.analytics.domain.analytics.EventAddProgramsButtonClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventProgramClick
import ru.welsavia.sbervs.domain.GetUrlWithAuthExtraHeadersInteractor
import ru.welsavia.sbervs.domain.program.AddProgramUrlInteractor
import ru.welsavia.sbervs.domain.program.Program
import ru.welsavia.sbervs.domain.program.ProgramStatus
import ru.welsavia.sbervs.domain.program.ProgramStreamsInteractor
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.OpenLink
import ru.welsavia.sbervs.ui.common.LoaderScreenPm
import ru.welsavia.sbervs.ui.common.RxPagination
import ru.welsavia.sbervs.ui.common.RxPaginationHelper
import timber.log.Timber

class ProgramsPm(
    private val programStatus: ProgramStatus,
    private val programStreamsInteractor: ProgramStreamsInteractor,
    private val getUrlWithAuthExtraHeadersInteractor: GetUrlWithAuthExtraHeadersInteractor,
    private val addProgramUrlInteractor: AddProgramUrlInteractor,
    reloadHelper: ReloadHelper
) : LoaderScreenPm() {

    val noProgramsPlaceHolderVisibility = State(false)
    val programSelected = Action<Program>()
    val addProgramButtonClicks = Action<Unit>()
    val paginator: RxPagination<Program> = RxPaginationHelper<Program>(
        pageSize = 1000,
        reloadHelper = reloadHelper,
        loader = { page, size -> programStreamsInteractor.execute(page, size, programStatus) }
    )
    /**
     * Emits only the first list the paginator publishes, then completes.
     */
    val allData = paginator.allData().take(1)

    override fun onCreate() {
        super.onCreate()

        // Each new list re-evaluates the placeholder, so it shows whenever the loaded list is
        // empty.
        paginator.allData()
            .subscribe { data ->
                noProgramsPlaceHolderVisibility.consumer.accept(data.isEmpty())
            }.untilDestroy()

        // Only first-page failures or ApiErrorException with code 401 reach handleError; other
        // later-page errors are dropped here, and a null cause would throw on the non-null
        // assertion.
        paginator.error()
            .filter { it.page == paginator.firstPageNumber() || it.cause is ApiErrorException && (it.cause as ApiErrorException).code == 401 }
            .doOnNext { handleError(it.cause!!) }
            .subscribe()
            .untilDestroy()

        // Retry requests from the loader screen restart the paginator's loading.
        repeat.observable
            .subscribe(paginator.repeat())
            .untilDestroy()

        Observables
            .combineLatest(
                paginator.isLoading(),
                paginator.isReloading()
            )
            .map { (isLoading, isRefreshing) -> isRefreshing || isLoading && paginator.lastPageNumber() == RxPagination.EMPTY_PAGE_NUMBER }
            .subscribe(loadingVisibility.consumer)
            .untilDestroy()

        // Tracking comes after the URL request here, while the add button below tracks the click
        // before its request. A failed request is logged, not put over the list as a loading
        // error, and the retry keeps later taps working.
        programSelected.observable
            .flatMapSingle { getUrlWithAuthExtraHeadersInteractor.execute(it.contentLink) }
            .doOnError { Timber.e(it) }
            .retry()
            .track(EventProgramClick())
            .subscribe { (uri, headers) -> sendNavigationMessage(OpenLink(uri, headers)) }
            .untilDestroy()


        // A failed request goes through handleError, and retry then resubscribes, so later taps
        // still start new requests.
        addProgramButtonClicks.observable
            .track(EventAddProgramsButtonClick())
            .flatMapSingle { addProgramUrlInteractor.execute() }
            .handleError()
            .retry()
            .subscribeBy(
                onError = { Timber.e(it) },
                onNext = { (uri, headers) -> sendNavigationMessage(OpenLink(uri, headers)) }
            )
            .untilDestroy()
    }
}
