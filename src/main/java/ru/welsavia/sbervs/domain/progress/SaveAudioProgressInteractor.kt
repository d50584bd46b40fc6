/*
 * Stores an audio position for the current user through the progress gateway, once the user source
 * emits.
 */
package ru.welsavia.sbervs.domain.progress

import io.reactivex.Completable

import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway

class SaveAudioProgressInteractor(
    private val progressGateway: ProgressGateway,
    private val userGateway: UserGateway
) {

    fun execute(materialId: Int, position: Position): Completable {
        // An IllegalStateException thrown while building the chain is returned as an error
        // Completable instead.
        return try {
            userGateway.getUser().flatMapCompletable {
                progressGateway.saveAudioProgress(it.id, materialId, position)
            }
        } catch (e: IllegalStateException) {
            Completable.error(e)
        }
    }
}
