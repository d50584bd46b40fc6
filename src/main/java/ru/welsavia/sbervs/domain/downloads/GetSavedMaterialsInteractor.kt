/*
 * Streams downloaded materials from the gateway, optionally trimmed to a leading count, on every
 * emission.
 */
package ru.welsavia.sbervs.domain.downloads

import io.reactivex.Observable
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.gateway.DownloadsGateway

class GetSavedMaterialsInteractor(
    private val downloadsGateway: DownloadsGateway
) {
    fun execute(count: Int? = null): Observable<List<Material>> =
        downloadsGateway.getDownloadedMaterials()
            .map { materials ->
                if (count != null && materials.size >= count) {
                    materials.subList(0, count)
                } else {
                    materials.toList()
                }
            }

}
