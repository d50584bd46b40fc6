package ru.welsavia.sbervs.domain.material

import io.reactivex.Observable
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

class GetMaterialWithRefreshingInteractor(
    private val materialsGateway: MaterialsGateway,
    private val downloadsGateway: DownloadsGateway,
    private val userGateway: UserGateway
) {
    /**
     * Each material from the refreshed source is written to the cache, then to downloads, and only
     * then emitted, one after another, so the fresh copy always follows the cached one. A failed
     * write ends the whole stream with an error.
     */
    fun execute(materialId: Int): Observable<Material> {
        return userGateway.getUser()
            .flatMapObservable { user ->
                materialsGateway.getMaterialSource(materialId, needToRefresh = true)
                    .concatMap { material ->
                        materialsGateway.updateMaterialInCache(material, user.id)
                            .andThen(downloadsGateway.updateMaterial(material, user.id))
                            .andThen(Observable.just(material))
                    }
            }
    }
}
