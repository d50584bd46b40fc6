/*
 * Saves a playback speed through the speed gateway, tagged as the audio player's.
 */
package ru.welsavia.sbervs.domain.progress

import ru.welsavia.sbervs.gateway.SpeedGateway

class SaveAudioSpeedInteractor(private val speedGateway: SpeedGateway) {

    fun execute(speed: Float) {
        speedGateway.saveSpeed(SpeedGateway.PlayerType.AUDIO, speed)
    }

}
