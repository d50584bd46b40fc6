/*
 * Builds the download screen logic for one material: on create it turns the material's kind into a
 * set of per-source download lookups, then connects the view's actions to gateway calls and
 * answers through commands. The lookups are held in a state until the download button is pressed,
 * which resolves them once, caches the result in a field and shows either the download manager or
 * a not-found notice. Change events for this material become positions in that cached set so a
 * single row can be refreshed. Every subscription is disposed on destroy.
 */
package ru.welsavia.sbervs.ui.downloads.pm

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import timber.log.Timber

class DownloadingPmImpl(
    private val materialId: Int,
    private val materialsGateway: MaterialsGateway,
    private val downloadsGateway: DownloadsGateway,
    private val exceptionLoggerGateway: ExceptionLoggerGateway
) : PresentationModel(), DownloadingPm {

    override val downloadChanged = Command<Int>()
    override val showDownloadManager = Command<Set<MaterialSourceDownload>>()
    override val downloadsNotFound = Command<Unit>()
    override val downloadError = Command<Throwable?>()

    override val downloadButtonClicks = Action<Unit>()
    override val materialSourceClicked = Action<MaterialSourceDownload>()
    override val cancelClicked = Action<MaterialSourceDownload>()

    private val downloadSingles = State<Set<Single<MaterialSourceDownload>>>()
    /**
     * Null until the first button press resolves the lookups, so earlier change events map to the
     * not-found index and are dropped.
     */
    private var downloads: Set<MaterialSourceDownload>? = null

    override fun onCreate() {
        super.onCreate()

        materialsGateway.getMaterialSource(materialId)
            .map { material ->
                val materialSourceDownloads = mutableSetOf<Single<MaterialSourceDownload>>()

                // The checks are independent, so a material matching several of them contributes
                // one lookup per matching source type.
                if (material is MaterialBook) {
                    materialSourceDownloads += downloadsGateway.getMaterialSourceDownload(
                        material.id,
                        MaterialSourceType.BOOK
                    )
                }
                if (material is MaterialAudioBook || material is MaterialAudio) {
                    materialSourceDownloads += downloadsGateway.getMaterialSourceDownload(
                        material.id,
                        MaterialSourceType.AUDIO
                    )
                }
                // A video adds a lookup only when its type is FILE; other video types add nothing
                // and may leave the set empty.
                if (material is MaterialVideo && material.type == MaterialVideo.Type.FILE) {
                    materialSourceDownloads += downloadsGateway.getMaterialSourceDownload(
                        material.id,
                        MaterialSourceType.VIDEO
                    )
                }

                return@map materialSourceDownloads
            }
            .subscribe(downloadSingles.consumer) { e ->
                exceptionLoggerGateway.log(e.toString())
            }
            .untilDestroy()

        // The position is that of an element equal to the event, in the cache's iteration order;
        // with a cached set of BOOK then AUDIO, an AUDIO change emits 1.
        downloadsGateway.changes()
            .filter { it.materialId == materialId }
            .map { downloads?.indexOf(it) ?: NOT_FOUND_INDEX }
            .filter { it != NOT_FOUND_INDEX }
            .subscribe(downloadChanged.consumer)
            .untilDestroy()

        // Only the first combined emission is used; an empty lookup set makes combineLatest
        // complete at once, so single yields an empty set and downloadsNotFound fires. retry
        // resubscribes after any error so later clicks still work.
        downloadButtonClicks.observable
            .withLatestFrom(downloadSingles.observable, BiFunction { _: Unit, singles -> singles })
            .flatMapSingle { singles ->
                // Only sources with a known size are offered for download
                Observable.combineLatest(singles.map { it.toObservable() }) { downloads ->
                    downloads.toList()
                        .map { it as MaterialSourceDownload }
                        .filter { it.totalBytes > 0L }
                        .toSet()
                }
                    .take(1)
                    .single(emptySet())
                    .doOnSuccess { downloads = it }
            }
            .retry()
            .subscribe { downloads ->
                if (downloads.isNotEmpty())
                    showDownloadManager.consumer.accept(downloads)
                else
                    downloadsNotFound.consumer.accept(Unit)
            }
            .untilDestroy()

        materialSourceClicked.observable
            .filter { it.downloadState == DownloadState.NOT_DOWNLOADED }
            .flatMapSingle { materialSourceDownload ->
                downloadsGateway.downloadSourceFiles(materialSourceDownload)

                // Waits for the first change event for the same material and source type that
                // carries an error.
                downloadsGateway.changes()
                    .filter { it.materialId == materialSourceDownload.materialId && it.sourceType == materialSourceDownload.sourceType && it.error != null }
                    .take(1)
                    .singleOrError()
                    .doOnSuccess { download ->
                        Timber.e(download.error)
                        // The error is forwarded to the view after being logged.
                        downloadError.consumer.accept(download.error)
                    }
            }
            .subscribe()
            .untilDestroy()

        // Clicking a source that is already downloaded removes it; errors are ignored.
        materialSourceClicked.observable
            .filter { it.downloadState == DownloadState.DOWNLOADED }
            .flatMapCompletable { downloadsGateway.removeDownload(it) }
            .subscribe({}, {})
            .untilDestroy()

        // Cancel applies to any state except NOT_DOWNLOADED.
        cancelClicked.observable
            .filter { it.downloadState != DownloadState.NOT_DOWNLOADED }
            .flatMapCompletable { downloadsGateway.removeDownload(it) }
            .subscribe({}, {})
            .untilDestroy()
    }

    companion object {
        /**
         * Matches the value indexOf returns when no equal element exists.
         */
        private const val NOT_FOUND_INDEX = -1
    }
}
