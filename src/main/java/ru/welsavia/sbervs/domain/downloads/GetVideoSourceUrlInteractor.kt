/*
 * Resolves a playable address for a material's video. It returns the local file path when the
 * cached video download is complete and has a task. Otherwise it returns the material's remote
 * download URL.
 */
package ru.welsavia.sbervs.domain.downloads

import io.reactivex.Single
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.gateway.DownloadsGateway

class GetVideoSourceUrlInteractor(
    private val downloadsGateway: DownloadsGateway
) {

    fun execute(material: Material): Single<String> =
        downloadsGateway.getCachedMaterialSourceDownload(material.id, MaterialSourceType.VIDEO)
            .map { materialSourceDownload ->
                if (materialSourceDownload.downloadState == DownloadState.DOWNLOADED
                    && materialSourceDownload.tasks.isNotEmpty()
                ) {
                    materialSourceDownload.tasks.first().path
                } else {
                    // Throwing here routes into onErrorReturn below, so an incomplete or empty
                    // cache falls back to the remote URL.
                    error("Cached material source files is not found")
                }
            }
            .onErrorReturn {
                // The fallback also handles gateway errors; for a non-video material, the Single
                // fails with this error.
                if (material !is MaterialVideo) error("Illegal type for passed material")
                material.downloadUrl
            }
}
