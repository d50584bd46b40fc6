/*
 * Loads a material by id and fetches the current user, then records the material as recent for
 * that user. Only after that write completes does it request the saved audio progress for the user
 * and material.
 */
package ru.welsavia.sbervs.domain.progress

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlin.Pair
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway

class GetMaterialWithProgressInteractor(
    private val materialsGateway: MaterialsGateway,
    private val progressGateway: ProgressGateway,
    private val userGateway: UserGateway
) {

    fun execute(materialId: Int): Single<Pair<Material, Position>> {
        // The lookup runs synchronously when execute is called, before anything subscribes. The
        // material must exist there.
        val material = materialsGateway.getMaterial(materialId)!!
        return userGateway.getUser()
            .observeOn(Schedulers.io())
            .flatMap { user ->
                materialsGateway.addRecentMaterial(user.id, material)
                    .andThen(Single.just(user))
            }
            .flatMap { user -> progressGateway.getAudioProgressForMaterial(user.id, material.id) }
            .map { Pair(material, it) }
            // Start from the beginning when the progress can't be loaded
            .onErrorReturn {
                // onErrorReturn catches errors from getUser, addRecentMaterial and the progress
                // request alike. A failure in any of these steps yields this zero position and
                // does not surface as an error.
                Pair(
                    material,
                    Position(
                        playlistPosition = DEFAULT_PLAYLIST_POSITION,
                        positionInMillis = DEFAULT_POSITION_IN_MILLIS
                    )
                )
            }
    }

    companion object {
        private const val DEFAULT_PLAYLIST_POSITION = 0
        private const val DEFAULT_POSITION_IN_MILLIS = 0L
    }
}
