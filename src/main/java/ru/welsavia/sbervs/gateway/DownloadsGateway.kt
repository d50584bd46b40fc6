/*
 * Downloads a material's source files (audio, video or book) through FileDownloader, and keeps
 * three things in step: an in-memory list of MaterialSourceDownload objects, the Room tables
 * behind DownloadsDao, and a PublishSubject of changes. A caller first gets a download from
 * getMaterialSourceDownload, which reads memory or the database, or builds a fresh NOT_DOWNLOADED
 * entry sized by HEAD requests, and adds it to the in-memory list. downloadSourceFiles then works
 * only on downloads already in that list. While files transfer, one shared listener updates
 * per-task byte counts and drives notifications; success saves the download with its tasks, and
 * failure deletes the row. getDownloadedMaterials reloads finished downloads from the database
 * whenever a change reaches DOWNLOADED or NOT_DOWNLOADED.
 */
package ru.welsavia.sbervs.gateway

import android.content.Context
import androidx.room.EmptyResultSetException
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadLargeFileListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.model.FileDownloadStatus
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.database.downloads.Download
import ru.welsavia.sbervs.database.downloads.DownloadTask as DbDownloadTask
import ru.welsavia.sbervs.database.downloads.DownloadTasksDao
import ru.welsavia.sbervs.database.downloads.DownloadWithTasks
import ru.welsavia.sbervs.database.downloads.DownloadsDao
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.downloads.DownloadTask
import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.network.ServerApi
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.FileDownloadNotificationHelper
import ru.welsavia.sbervs.ui.downloads.notifications.NotificationItem

/**
 * The user id from userGateway scopes both the database rows and the storage folders, so most
 * methods fetch the user before they touch either.
 */
class DownloadsGateway(
    private val api: ServerApi,
    private val userGateway: UserGateway,
    private val materialsGateway: MaterialsGateway,
    private val authStateStorage: AuthStateStorage,
    private val downloadsDao: DownloadsDao,
    private val downloadTasksDao: DownloadTasksDao,
    private val exceptionLoggerGateway: ExceptionLoggerGateway,
    private val context: Context
) {

    companion object {
        /**
         * A size of 0 means "unknown" and makes getMaterialSourceDownload request it again for a
         * download that has not started.
         */
        private const val DEFAULT_FILE_SIZE = 0L
        private const val DEFAULT_DOWNLOADED_BYTES = 0L
        private const val AUDIOS_DIR = "audios"
        private const val VIDEOS_DIR = "videos"
        private const val BOOKS_DIR = "books"
        const val EXTENSION_PDF = "pdf"
        const val EXTENSION_EPUB = "epub"
        private const val EXTENSION_EMPTY = ""
        const val EXTENSION_DIVIDER = "."
        private const val EMPTY_POSTFIX = ""
        private const val HEADER_CONTENT_LENGTH = "Content-Length"
    }

    /**
     * Items are mutated in place (state, error, tasks, byte counts) from listener callbacks and io
     * threads, and a copy-on-write list lets them be iterated while others are added. Entries are
     * added only in getMaterialSourceDownload and removed only when cancelAllActiveDownloads
     * clears the whole list.
     */
    private val downloads = CopyOnWriteArrayList<MaterialSourceDownload>()

    /**
     * No replay: a subscriber sees only changes emitted after it subscribes, and each emission is
     * the same mutable object, so consumers read its current fields.
     */
    private val changesPublisher = PublishSubject.create<MaterialSourceDownload>()
    fun changes(): Observable<MaterialSourceDownload> = changesPublisher

    private val fileDownloader: FileDownloader = FileDownloader.getImpl()

    private val fileDownloadNotificationHelper = FileDownloadNotificationHelper(this, context)

    /**
     * Fire-and-forget: the subscription is dropped and both callbacks are empty, so results reach
     * callers only through changes() and the database. The download is matched by equality against
     * the in-memory list.
     */
    fun downloadSourceFiles(materialSourceDownload: MaterialSourceDownload) {
        userGateway.getUser()
            .observeOn(Schedulers.io())
            .flatMap { user ->
                Single.create<MaterialSourceDownload> { emitter ->
                    val download = downloads.firstOrNull { it == materialSourceDownload }

                    // A download not obtained through getMaterialSourceDownload is not in the list
                    // and fails here, and doOnError below then deletes its database row.
                    if (download == null) {
                        emitter.onError(IllegalStateException("Source file not found in downloads list"))
                        return@create
                    }

                    // An already finished or running download is emitted unchanged, so a second
                    // call neither restarts its files nor adds listeners, though doOnSuccess still
                    // saves it again.
                    if (download.downloadState == DownloadState.DOWNLOADED ||
                        download.downloadState == DownloadState.IN_PROGRESS
                    ) {
                        emitter.onSuccess(download)
                        return@create
                    }

                    // State is set before the files are queued, so later calls return early at the
                    // check above; any earlier error is cleared.
                    download.downloadState = DownloadState.IN_PROGRESS
                    download.error = null

                    // Every callback of the queue listener below also forwards to this
                    // notification listener for the same download.
                    val fileDownloadNotificationListener = FileDownloadNotificationListener(download, fileDownloadNotificationHelper)

                    val fileDownloadListener = object : FileDownloadLargeFileListener() {

                        override fun pending(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
                            fileDownloadNotificationListener.pending(task, soFarBytes, totalBytes)
                        }

                        override fun progress(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
                            // The callback's task id is matched to the domain task created from
                            // the same FileDownloader task; storing its byte count lets the
                            // notification sum the progress of all tasks.
                            val downloadTask = download.tasks.firstOrNull { it.id == task.id }
                            downloadTask?.downloadedBytes = soFarBytes
                            changesPublisher.onNext(download)

                            fileDownloadNotificationListener.progress(task, soFarBytes, totalBytes)
                        }

                        override fun paused(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
                            fileDownloadNotificationListener.paused(task, soFarBytes, totalBytes)
                        }

                        override fun completed(task: BaseDownloadTask) {
                            // completed fires once per file, and the download counts as finished
                            // only when FileDownloader reports every one of its tasks completed.
                            // For a two-chapter audiobook, the first call does nothing and the
                            // second emits success.
                            val notCompletedTask = download.tasks.firstOrNull {
                                fileDownloader.getStatus(it.id, it.path) != FileDownloadStatus.completed
                            }

                            if (notCompletedTask == null) {
                                download.downloadState = DownloadState.DOWNLOADED
                                emitter.onSuccess(download)
                                fileDownloadNotificationListener.completed(task)
                            }
                        }

                        override fun warn(task: BaseDownloadTask) {
                            fileDownloadNotificationListener.warn(task)
                        }

                        override fun error(task: BaseDownloadTask, e: Throwable) {
                            Timber.e(e)

                            // One failing file fails the whole download: its data is cleared, all
                            // sibling tasks are paused and cleared, and the Single errors, so
                            // doOnError deletes the database row.
                            fileDownloader.clear(task.id, task.path)
                            download.downloadState = DownloadState.NOT_DOWNLOADED
                            download.error = e
                            cancelAllDownloadTasks(download)
                            emitter.onError(e)
                            exceptionLoggerGateway.customizeReport(e, task.url, e.message.orEmpty())
                            fileDownloadNotificationListener.error(task, e)
                        }
                    }

                    val fileDownloadQueueSet = FileDownloadQueueSet(fileDownloadListener).apply {
                        // getMaterial must return the material, or the !! throws inside create and
                        // becomes an error of this Single. setForceReDownload(true) makes
                        // FileDownloader fetch the file again even if one exists at the path.
                        val tasks = getDownloadPaths(
                            user.id,
                            materialsGateway.getMaterial(materialSourceDownload.materialId)!!,
                            materialSourceDownload.sourceType
                        ).map { (url, path) ->
                            fileDownloader
                                .create(url)
                                .setPath(path)
                                .setForceReDownload(true)
                                .addAuthHeader()
                        }

                        // Domain tasks are replaced by copies of the new FileDownloader tasks, so
                        // their ids match the ids passed to the callbacks above.
                        download.tasks = tasks
                            .map { it.toDownloadTask() }
                            .toMutableSet()

                        // The row is written in IN_PROGRESS state before the transfer starts; task
                        // rows are stored only on success, in doOnSuccess.
                        downloadsDao.insertOrUpdateDownload(
                            download.toDatabaseDownload(user.id)
                        )

                        // All files of the download run in parallel under the single listener;
                        // start() launches them once they are registered.
                        downloadTogether(tasks)
                        start()
                    }
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .doOnSuccess { download ->
                        val downloadId = downloadsDao.insertOrUpdateDownload(download.toDatabaseDownload(user.id))
                        // The id returned by insertOrUpdateDownload becomes the parent id of every
                        // stored task row.
                        downloadsDao.insertTasksForDownload(download.toDatabaseDownloadTasks(downloadId), downloadTasksDao)
                    }
                    .doOnError { downloadsDao.deleteDownload(user.id, materialSourceDownload.materialId, materialSourceDownload.sourceType) }
                    .doOnEvent { _, _ -> changesPublisher.onNext(materialSourceDownload) }
            }
            .subscribe({}, {})
    }

    /**
     * Memory is searched first; a miss throws, so onErrorResumeNext falls back to the stored row
     * with its tasks. When Room finds no row, the Single fails with EmptyResultSetException, which
     * getMaterialSourceDownload handles. Tasks loaded this way start at 0 downloaded bytes with no
     * error.
     */
    fun getCachedMaterialSourceDownload(
        materialId: Int,
        type: MaterialSourceType
    ): Single<MaterialSourceDownload> {
        return Single
            .fromCallable {
                downloads.firstOrNull { it.materialId == materialId && it.sourceType == type } ?: throw IllegalStateException("Download not found")
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .onErrorResumeNext {
                userGateway.getUser()
                    .flatMap { user ->
                        downloadsDao.getDownloadWithTasks(user.id, materialId, type)
                    }
                    .map { it.toMaterialSourceDownload() }
            }
    }

    /**
     * Returns the cached or stored download. When none exists, or a stored one has an unknown size
     * and has not started, it returns a new NOT_DOWNLOADED one sized by HEAD requests. Every
     * result is appended to the in-memory list, which downloadSourceFiles depends on.
     */
    fun getMaterialSourceDownload(
        materialId: Int,
        type: MaterialSourceType
    ): Single<MaterialSourceDownload> {
        return getCachedMaterialSourceDownload(materialId, type)
            .doOnSuccess { download ->
                // Size unknown, so it is requested again below; a started or finished download
                // keeps its state and tasks
                if (download.totalBytes == DEFAULT_FILE_SIZE && download.downloadState == DownloadState.NOT_DOWNLOADED) {
                    throw UndefinedSizeException()
                }
            }
            .onErrorResumeNext { throwable ->
                if (throwable is EmptyResultSetException || throwable is UndefinedSizeException) {
                    val material = materialsGateway.getMaterial(materialId)!!
                    val urls = getDownloadUrls(material, type)

                    getDownloadTotalBytes(urls)
                        .onErrorReturnItem(DEFAULT_FILE_SIZE)
                        .map { totalSize ->
                            MaterialSourceDownload(
                                materialId = materialId,
                                downloadState = DownloadState.NOT_DOWNLOADED,
                                sourceType = type,
                                totalBytes = totalSize,
                                tasks = mutableSetOf()
                            )
                        }
                } else {
                    throw throwable
                }
            }
            .doOnSuccess { download ->
                downloads.add(download)
            }
    }

    /**
     * Reading id can throw IllegalStateException; such entries count as -1 instead of failing the
     * search. When nothing matches, an already completed Completable is returned.
     */
    fun removeDownload(downloadId: Int): Completable {
        return downloads.firstOrNull {
            val id = try {
                it.id
            } catch (e: IllegalStateException) {
                -1
            }
            id == downloadId
        }?.let(::removeDownload) ?: Completable.complete()
    }

    /**
     * Transfers are paused and cleared before the files are deleted; then the row is deleted and
     * the object is reset to NOT_DOWNLOADED and emitted, which makes getDownloadedMaterials
     * reload. The object stays in the in-memory list with its old tasks.
     */
    fun removeDownload(materialSourceDownload: MaterialSourceDownload): Completable {
        return userGateway.getUser()
            .observeOn(Schedulers.io())
            .doOnSuccess { user ->
                materialSourceDownload.tasks.forEach {
                    fileDownloader.pause(it.id)
                    fileDownloader.clear(it.id, it.path)
                }

                materialSourceDownload.tasks.forEach {
                    File(it.path).run {
                        if (exists()) {
                            delete()
                        }
                    }
                }

                downloadsDao.deleteDownload(user.id, materialSourceDownload.materialId, materialSourceDownload.sourceType)
                materialSourceDownload.downloadState = DownloadState.NOT_DOWNLOADED
                changesPublisher.onNext(materialSourceDownload)
            }
            .toCompletable()
    }

    /**
     * startWith(DOWNLOADED) loads the list once right away. After that, each change that reaches
     * DOWNLOADED or NOT_DOWNLOADED reloads it, while IN_PROGRESS progress ticks are filtered out.
     * Results arrive on the main thread.
     */
    fun getDownloadedMaterials(): Observable<List<Material>> =
        userGateway.getUser()
            .observeOn(Schedulers.io())
            .flatMapObservable { user ->
                changes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map { it.downloadState }
                    .startWith(DownloadState.DOWNLOADED)
                    .filter { it == DownloadState.DOWNLOADED || it == DownloadState.NOT_DOWNLOADED }
                    .flatMapSingle { getDownloadedMaterialsInternal(user.id) }
            }
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Rewrites the material JSON stored in the user's download row, which is what
     * getDownloadedMaterials deserializes.
     */
    fun updateMaterial(material: Material, userId: Int): Completable =
        Completable
            .create { emitter ->
                downloadsDao.updateDownloadedMaterial(userId, material.id, materialsGateway.materialToJson(material))
                emitter.onComplete()
            }
            .subscribeOn(Schedulers.io())

    /**
     * Materials are rebuilt from the JSON in each finished row, so this needs no materialsGateway
     * cache.
     */
    private fun getDownloadedMaterialsInternal(userId: Int) =
        downloadsDao.getFinishedDownloads(userId)
            .map { downloads -> downloads.map { download -> materialsGateway.jsonToMaterial(download.materialJson) } }

    /**
     * Turns one download's FileDownloader callbacks into notification calls: pending adds an item,
     * progress shows summed bytes, completion shows done once the whole download is DOWNLOADED,
     * and error or pause cancels the notification.
     */
    inner class FileDownloadNotificationListener(
        private val materialSourceDownload: MaterialSourceDownload,
        private val helper: FileDownloadNotificationHelper
    ) : FileDownloadLargeFileListener() {
        /**
         * The material is looked up once, at construction; the !! throws there if materialsGateway
         * lacks it.
         */
        private val material = materialsGateway.getMaterial(materialSourceDownload.materialId)!!

        private fun addNotificationItem() {
            helper.add(create())
        }

        fun create() = NotificationItem(materialSourceDownload.id, material.title, materialSourceDownload.sourceType)

        public override fun pending(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) {
            addNotificationItem()
        }

        public override fun progress(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) = showProgress()

        public override fun warn(task: BaseDownloadTask) {}

        /**
         * The outer listener calls this only right after setting DOWNLOADED, so on that path the
         * check passes.
         */
        public override fun completed(task: BaseDownloadTask) {
            if (materialSourceDownload.downloadState == DownloadState.DOWNLOADED)
                helper.showDone(materialSourceDownload.id)
        }

        override fun started(task: BaseDownloadTask) {
            super.started(task)

            showIndeterminate()
        }

        public override fun error(task: BaseDownloadTask, e: Throwable) = destroyNotification()

        public override fun paused(task: BaseDownloadTask, soFarBytes: Long, totalBytes: Long) = destroyNotification()

        /**
         * Progress covers the whole download, with bytes of all tasks summed against the combined
         * size: tasks at 400 and 600 of 3500 show 1000/3500.
         */
        private fun showProgress() = helper.showProgress(
            materialSourceDownload.id,
            materialSourceDownload.tasks.fold(0L) { acc, task -> acc + task.downloadedBytes },
            materialSourceDownload.totalBytes
        )

        private fun showIndeterminate() = helper.showIndeterminate(materialSourceDownload.id)

        private fun destroyNotification() = helper.cancel(materialSourceDownload.id)
    }

    /**
     * pause stops the transfer, and clear drops FileDownloader's stored state for that id and
     * path.
     */
    private fun cancelAllDownloadTasks(download: MaterialSourceDownload) = download.tasks.forEach {
        fileDownloader.pause(it.id)
        fileDownloader.clear(it.id, it.path)
    }

    /**
     * Storing the material as JSON lets getDownloadedMaterialsInternal rebuild it from the row
     * alone.
     */
    private fun MaterialSourceDownload.toDatabaseDownload(userId: Int) = Download(
        sId = null,
        materialId = materialId,
        userId = userId,
        materialType = sourceType,
        downloadState = downloadState,
        totalBytes = totalBytes,
        materialJson = materialsGateway.materialToJson(materialsGateway.getMaterial(materialId)!!)
    )

    private fun MaterialSourceDownload.toDatabaseDownloadTasks(downloadId: Long) = tasks.map {
        DbDownloadTask(
            dId = null,
            downloadId = downloadId,
            fileDownloaderTaskId = it.id,
            path = it.path,
            url = it.url
        )
    }

    /**
     * Progress is not stored, so tasks rebuilt from rows start at 0 bytes.
     */
    private fun DbDownloadTask.toDownloadTask() = DownloadTask(
        id = fileDownloaderTaskId,
        url = url,
        path = path,
        downloadedBytes = DEFAULT_DOWNLOADED_BYTES
    )

    /**
     * downloadedBytes is left at DownloadTask's default here.
     */
    private fun BaseDownloadTask.toDownloadTask() = DownloadTask(id = id, url = url, path = path)

    private fun DownloadWithTasks.toMaterialSourceDownload() = MaterialSourceDownload(
        materialId = savedMaterial.materialId,
        sourceType = savedMaterial.materialType,
        downloadState = savedMaterial.downloadState,
        totalBytes = savedMaterial.totalBytes,
        tasks = tasks.map { it.toDownloadTask() }.toMutableSet(),
        error = null
    )

    /**
     * Audio books give one URL per chapter, and videos give one only when of FILE type. Books
     * prefer epub to pdf and give an empty list when neither exists. A material that does not
     * match the requested type throws.
     */
    private fun getDownloadUrls(material: Material, type: MaterialSourceType): List<String> = when (type) {
        MaterialSourceType.AUDIO -> when (material) {
            is MaterialAudio -> listOf(material.url)
            is MaterialAudioBook -> material.chapters
            else -> throw IllegalStateException("Material doesn't contain audio files")
        }
        MaterialSourceType.VIDEO -> when (material) {
            is MaterialVideo -> when (material.type) {
                MaterialVideo.Type.FILE -> listOf(material.downloadUrl!!)
                else -> throw IllegalStateException("Can't download video with type ${material.type}. Only type FILE is supported.")
            }
            else -> throw IllegalStateException("Material doesn't contain video files")
        }
        MaterialSourceType.BOOK -> when (material) {
            is MaterialBook -> (material.epub ?: material.pdf)?.let { listOf(it) } ?: emptyList()
            else -> throw IllegalStateException("Material doesn't contain book source files")
        }
    }

    /**
     * Stops every IN_PROGRESS download's files, deletes the user's active rows, then empties the
     * in-memory list, so downloadSourceFiles needs getMaterialSourceDownload again afterwards.
     */
    fun cancelAllActiveDownloads(): Completable =
        userGateway.getUser()
            .subscribeOn(Schedulers.io())
            .doOnSuccess { user ->
                downloads.forEach { download ->
                    if (download.downloadState == DownloadState.IN_PROGRESS) {
                        cancelAllDownloadTasks(download)
                        downloadsDao.deleteAllActiveDownloads(user.id)
                    }
                }
                downloads.clear()
            }.subscribeOn(AndroidSchedulers.mainThread())
            .toCompletable()

    /**
     * Files go under the app's external files folder, in a user-id folder and then a type folder.
     * Each is named by material id, with _index when there are several URLs and .epub or .pdf for
     * books. For example, user 7 with audiobook 42 of two chapters gives .../7/audios/42_0 and
     * .../7/audios/42_1.
     */
    private fun getDownloadPaths(userId: Int, material: Material, type: MaterialSourceType): List<Pair<String, String>> {

        val typeDir = when (type) {
            MaterialSourceType.AUDIO -> AUDIOS_DIR
            MaterialSourceType.VIDEO -> VIDEOS_DIR
            MaterialSourceType.BOOK -> BOOKS_DIR
        }

        val extension = when (type) {
            MaterialSourceType.AUDIO -> EXTENSION_EMPTY
            MaterialSourceType.VIDEO -> EXTENSION_EMPTY
            // The book type requires a MaterialBook, and any other material fails this cast. The
            // epub-first order matches getDownloadUrls, so the extension fits the URL chosen.
            MaterialSourceType.BOOK -> when {
                (material as MaterialBook).epub != null -> "$EXTENSION_DIVIDER$EXTENSION_EPUB"
                material.pdf != null -> "$EXTENSION_DIVIDER$EXTENSION_PDF"
                else -> EXTENSION_EMPTY
            }
        }

        val path = context.getExternalFilesDir("$userId/$typeDir")

        val urls = getDownloadUrls(material, type)

        return urls.mapIndexed { index, url ->
            val postfix = if (urls.size > 1) "_$index" else EMPTY_POSTFIX
            url to "$path/${material.id}$postfix$extension"
        }
    }

    /**
     * Sums Content-Length over all URLs; for chapters of 1000 and 2500 bytes the result is 3500. A
     * failed request fails the sum, and an empty URL list makes toSingle fail;
     * getMaterialSourceDownload turns both into 0.
     */
    private fun getDownloadTotalBytes(urls: List<String>): Single<Long> =
        Observable
            .fromIterable(urls)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .flatMapSingle { url ->
                api.getFileHead(url).map {
                    // A non-successful response or a missing header counts as 0 for that URL,
                    // while a non-numeric header throws and fails the whole sum.
                    if (it.isSuccessful) it.headers()[HEADER_CONTENT_LENGTH]?.toLong() ?: 0L else 0L
                }
            }
            .reduce { v1, v2 -> v1 + v2 }
            .toSingle()

    /**
     * The token is read when each task is created, so tasks carry the access token current at that
     * moment.
     */
    private fun BaseDownloadTask.addAuthHeader() = apply {
        addHeader(
            context.getString(R.string.authorization_header_key),
            context.getString(R.string.bearer_token, authStateStorage.accessToken)
        )
    }
}
