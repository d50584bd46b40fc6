/*
 * Reads the playback speed stored for the video player type, as a Single.
 */
package ru.welsavia.sbervs.domain.progress

import io.reactivex.Single
import ru.welsavia.sbervs.gateway.SpeedGateway

class GetVideoSpeedInteractor(
    private val speedGateway: SpeedGateway
) {

    fun execute(): Single<Float> =
        speedGateway.getSpeed(SpeedGateway.PlayerType.VIDEO)
}
