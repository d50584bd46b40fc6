package ru.welsavia.sbervs.domain.progress

import io.reactivex.Completable

import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway
import ru.welsavia.sbervs.gateway.VideoGateway

class SaveVideoProgressInteractor(
    private val videoGateway: VideoGateway,
    private val progressGateway: ProgressGateway,
    private val userGateway: UserGateway
) {

    /**
     * An IllegalStateException raised while assembling the chain comes back as an error
     * Completable and is not thrown.
     */
    fun execute(materialId: Int): Completable {
        return try {
            userGateway.getUser().flatMapCompletable {
                // The position is read from videoGateway when the user is emitted, not when
                // execute is called.
                progressGateway.saveAudioProgress(it.id, materialId, videoGateway.getPosition())
            }
        } catch (e: IllegalStateException) {
            Completable.error(e)
        }

    }
}
