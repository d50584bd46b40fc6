/*
 * Looks up the current user, then switches to the gateway's stream of recent materials for that
 * user's id.
 */
package ru.welsavia.sbervs.domain.material

import io.reactivex.Observable
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

class GetRecentMaterialsInteractor(
    private val materialsGateway: MaterialsGateway,
    private val userGateway: UserGateway
) {
    /**
     * A null count goes to the gateway unchanged.
     */
    fun execute(count: Int? = null): Observable<LinkedHashSet<Material>> {
        return  userGateway.getUser()
            .flatMapObservable { materialsGateway.getRecentMaterials(it.id, count) }
    }
}
