/*
 * Saves a playback speed through the speed gateway, tagged as the video player's.
 */
package ru.welsavia.sbervs.domain.progress

import ru.welsavia.sbervs.gateway.SpeedGateway

class SaveVideoSpeedInteractor(private val speedGateway: SpeedGateway) {

    fun execute(speed: Float) {
        speedGateway.saveSpeed(SpeedGateway.PlayerType.VIDEO, speed)
    }
}
