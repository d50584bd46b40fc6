/*
 * Resolves a local file path for a book in three steps. It fetches the user, then the BOOK source
 * download. If that download is already finished, the first task's path is used. If not, a
 * download is started and the path comes from the gateway's change stream. Once a path is known,
 * addRecentMaterial must complete before the path is emitted, and the result is observed on the
 * main thread.
 */
package ru.welsavia.sbervs.domain.downloads

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

class GetBookSourceUrlInteractor(
    private val userGateway: UserGateway,
    private val materialsGateway: MaterialsGateway,
    private val downloadsGateway: DownloadsGateway
) {

    //returns the path of the book's first source file, downloading it first if needed,
    //   and adds the book to the user's recent materials
    fun execute(material: MaterialBook): Single<String> {
        return userGateway.getUser()
            .flatMap { user ->
                downloadsGateway.getMaterialSourceDownload(material.id, MaterialSourceType.BOOK)
                    .flatMap { materialSourceDownload ->
                        val isAlreadyDownloaded = materialSourceDownload.downloadState == DownloadState.DOWNLOADED &&
                                materialSourceDownload.tasks.isNotEmpty()

                        if (isAlreadyDownloaded) {
                            val firstCachedDownloadFile = materialSourceDownload.tasks.first()
                            return@flatMap Single.just(firstCachedDownloadFile.path)
                        } else {
                            downloadsGateway.downloadSourceFiles(materialSourceDownload)
                            return@flatMap downloadsGateway.changes()
                                .filter { it == materialSourceDownload
                                        && it.downloadState == DownloadState.DOWNLOADED}
                                .map {
                                    val firstDownloadedFile = it.tasks.first()
                                    firstDownloadedFile.path
                                }
                                .take(1)
                                .singleOrError()
                        }
                    }
                    .flatMap { sourceUrl ->
                        materialsGateway.addRecentMaterial(user.id, material)
                            .andThen(Single.just(sourceUrl))
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
    }
}
