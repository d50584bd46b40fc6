/*
 * Fetches the current user, then passes that user's id and the given material to the materials
 * gateway's addRecentMaterial, returning one Completable for the whole chain.
 */
package ru.welsavia.sbervs.domain.material

import io.reactivex.Completable

import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

class AddRecentMaterialInteractor(
    private val userGateway: UserGateway,
    private val materialsGateway: MaterialsGateway
) {

    fun execute(material: Material): Completable {
        // flatMapCompletable makes completion wait for the gateway call, and an error from getUser
        // ends the chain before the gateway is called.
        return userGateway.getUser().flatMapCompletable { user ->
            materialsGateway.addRecentMaterial(user.id, material)
        }
    }

}
