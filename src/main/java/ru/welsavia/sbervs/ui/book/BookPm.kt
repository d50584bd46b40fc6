/*
 * Drives a book detail screen. It loads one material by id into a reactive state, works out from
 * its type which of the read and listen buttons are visible, and turns taps into navigation
 * messages, statement records and a share intent. Download behaviour is delegated to a
 * DownloadingPmImpl built for the same id. That delegate is attached to this model in onCreate,
 * where every subscription is also created and tied to destruction. Tap handlers read
 * material.value, so they rely on a material having already been emitted.
 */
package ru.welsavia.sbervs.ui.book

import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.analytics.domain.analytics.EventShareMaterialButtonClick
import ru.welsavia.sbervs.domain.downloads.GetBookSourceUrlInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.domain.material.MaterialSimpleBook
import ru.welsavia.sbervs.domain.statement.Type
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.StatementsGateway
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.MaterialNotFoundMessage
import ru.welsavia.sbervs.ui.OpenAudioPlayer
import ru.welsavia.sbervs.ui.OpenEpubReader
import ru.welsavia.sbervs.ui.OpenPdfReader
import ru.welsavia.sbervs.ui.common.ScreenPm
import ru.welsavia.sbervs.ui.downloads.pm.DownloadingPm
import ru.welsavia.sbervs.ui.downloads.pm.DownloadingPmImpl
import timber.log.Timber

/**
 * Calls to DownloadingPm members are forwarded to downloadingPm, the same instance that onCreate
 * attaches to this model.
 */
class BookPm(
    private val materialId: Int,
    private val outIntentsHelper: OutIntentsHelper,
    private val getBookSourceUrlInteractor: GetBookSourceUrlInteractor,
    private val statementsGateway: StatementsGateway,
    private val downloadingPm: DownloadingPmImpl,
    private val exceptionLoggerGateway: ExceptionLoggerGateway,
    private val getMaterialWithRefreshingInteractor: GetMaterialWithRefreshingInteractor
) : ScreenPm(), DownloadingPm by downloadingPm {
    companion object {
        /**
         * Builds the downloading delegate from the gateways, so it shares materialId and
         * exceptionLoggerGateway with the screen model.
         */
        fun newInstance(
            materialId: Int,
            outIntentsHelper: OutIntentsHelper,
            materialsGateway: MaterialsGateway,
            getBookSourceUrlInteractor: GetBookSourceUrlInteractor,
            statementsGateway: StatementsGateway,
            downloadsGateway: DownloadsGateway,
            exceptionLoggerGateway: ExceptionLoggerGateway,
            getMaterialWithRefreshingInteractor: GetMaterialWithRefreshingInteractor
        ) = BookPm(
            materialId,
            outIntentsHelper,
            getBookSourceUrlInteractor,
            statementsGateway,
            DownloadingPmImpl(materialId, materialsGateway, downloadsGateway, exceptionLoggerGateway),
            exceptionLoggerGateway,
            getMaterialWithRefreshingInteractor
        )
    }

    /**
     * Starts without a value and is filled only by the loading stream in onCreate.
     */
    val material = State<MaterialBook>()
    /**
     * Every material emission sets this to false, so this model never shows the rating.
     */
    val ratingVisibility = State(false)
    val showLoadProgress = State(false)
    val readButtonVisibility = State(false)
    val listenButtonVisibility = State(false)
    /**
     * Becomes true once the view reports the transition ended; nothing here sets it back to false.
     */
    val transitionChangeIsEnded = State(false)

    /**
     * Fires once for each failed source lookup after a read tap.
     */
    val errorCommand = Command<Unit>()

    val readButtonClicks = Action<Unit>()
    val listenButtonClicks = Action<Unit>()
    val transitionChangeWasEnded = Action<Unit>()
    val shareMaterialMenuButtonClicks = Action<Unit>()

    override fun onCreate() {
        super.onCreate()

        downloadingPm.attachToParent(this)

        transitionChangeWasEnded
            .observable
            .map { true }
            .subscribe(transitionChangeIsEnded.consumer())
            .untilDestroy()

        // A material that is not a MaterialBook fails the cast and reaches the error handler,
        // which logs it and sends MaterialNotFoundMessage; the stream then ends and gets no
        // further refreshes.
        getMaterialWithRefreshingInteractor.execute(materialId)
            .map { it as MaterialBook }
            .subscribe(material.consumer(), {
                Timber.e(it)
                exceptionLoggerGateway.log(it.toString())
                sendNavigationMessage(MaterialNotFoundMessage())
            })
            .untilDestroy()

        material.observable
            .subscribe {
                // Both buttons are reset to visible on each emission and then narrowed by type: a
                // simple book hides listen, and an audio book with neither epub nor pdf hides
                // read.
                readButtonVisibility.consumer().accept(true)
                listenButtonVisibility.consumer().accept(true)

                when (material.value) {
                    is MaterialSimpleBook -> listenButtonVisibility.consumer().accept(false)
                    is MaterialAudioBook -> {
                        if (it.epub == null && it.pdf == null) readButtonVisibility.consumer().accept(false)

                        // Listen taps are handled only after an audio book has been emitted, and
                        // only by the subscription of the latest one: the next material ends it.
                        listenButtonClicks
                            .observable
                            .takeUntil(material.observable.skip(1))
                            .subscribe {
                                // The cast holds because this subscription ends as soon as the
                                // next material is emitted.
                                val material = material.value as MaterialAudioBook
                                sendNavigationMessage(OpenAudioPlayer(material.id))
                            }
                            .untilDestroy()
                    }
                    else -> error("Material type not supported")
                }
            }
            .untilDestroy()

        material.observable
            .map { false }
            .subscribe(ratingVisibility.consumer())
            .untilDestroy()

        // Shares by materialId rather than the loaded material, so it does not depend on loading
        // having finished.
        shareMaterialMenuButtonClicks
            .observable
            .track(EventShareMaterialButtonClick())
            .subscribe { outIntentsHelper.shareMaterial(materialId) }
            .untilDestroy()

        // The reader is picked by the extension of the resolved source path
        readButtonClicks
            .observable
            .flatMapSingle {
                // The book is read once per tap and passed to the source lookup.
                val book = material.value

                getBookSourceUrlInteractor.execute(book)
                    .doOnSubscribe { showLoadProgress.consumer().accept(true) }
                    .doFinally { showLoadProgress.consumer().accept(false) }
                    .doOnSuccess {
                        // Takes the text after the last dot, so "x.book.pdf" gives "pdf" and opens
                        // the PDF reader with the title. A path with no dot yields the whole
                        // string, and any other ending sends no navigation.
                        when (it.split(".").last()) {
                            "pdf" -> sendNavigationMessage(OpenPdfReader(it, book.title))
                            "epub" -> sendNavigationMessage(OpenEpubReader(it, book.id))
                        }

                        // On success and on error alike, the read button ends up visible.
                        readButtonVisibility.consumer().accept(true)
                    }
                    .doOnError {
                        // The error still propagates after this, and retry then resubscribes to
                        // the taps, so the next tap starts a new lookup.
                        errorCommand.consumer.accept(Unit)
                        readButtonVisibility.consumer().accept(true)
                    }
            }
            .retry()
            .subscribe()
            .untilDestroy()

        // A second subscriber to the same taps records both launched and passed statements for the
        // book on every tap, whether or not the source lookup succeeds.
        readButtonClicks
            .observable
            .subscribe {
                val book = material.value

                // Both results are subscribed to without handlers, so their outcome is ignored.
                statementsGateway.launched(book.id, book.title, Type.BOOK).subscribe()
                statementsGateway.passed(book.id, book.title, Type.BOOK).subscribe()
            }
            .untilDestroy()
    }
}
