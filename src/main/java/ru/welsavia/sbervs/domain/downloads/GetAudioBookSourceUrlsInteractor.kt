/*
 * Resolves the playable sources for an audio material and prefers local files. If the cached AUDIO
 * download is DOWNLOADED and has at least one task, the task paths are returned in task order. Any
 * other result, including a lookup error, falls back to the chapters of a MaterialAudioBook. For
 * any other material type the Single errors.
 */
package ru.welsavia.sbervs.domain.downloads

import io.reactivex.Single
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.gateway.DownloadsGateway

class GetAudioBookSourceUrlsInteractor(
    private val downloadsGateway: DownloadsGateway
) {

    fun execute(material: Material): Single<List<String>> {
        return downloadsGateway.getCachedMaterialSourceDownload(material.id, MaterialSourceType.AUDIO)
            .map { sourceDownload ->
                val sourceFilesIsDownloaded = sourceDownload.downloadState == DownloadState.DOWNLOADED
                        && sourceDownload.tasks.isNotEmpty()

                if (sourceFilesIsDownloaded) {
                    return@map sourceDownload.tasks.map { it.path }
                } else {
                    // This exception only routes control into onErrorReturn below, which then
                    // returns the chapter list.
                    throw IllegalStateException("Cached material source files is not found")
                }
            }
            .onErrorReturn {
                if (material is MaterialAudioBook) {
                    return@onErrorReturn material.chapters
                } else {
                    throw IllegalStateException("Illegal type for passed material")
                }
            }
    }
}
