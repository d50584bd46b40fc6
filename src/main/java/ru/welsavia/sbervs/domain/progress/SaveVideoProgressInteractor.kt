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
            // The position is read when execute is called, on the caller's thread, before the
            // screen releases its player; the user is emitted later, on another thread.
            val position = videoGateway.getPosition()
            userGateway.getUser().flatMapCompletable {
                progressGateway.saveAudioProgress(it.id, materialId, position)
            }
        } catch (e: IllegalStateException) {
            Completable.error(e)
        }

    }
}
