/*
 * Contract for controlling one audio playback source and subscribing to its events. PlayerCallback
 * adds onClose to the player's events, and AudioGatewayCallback is the handle that listeners are
 * registered through.
 */
package ru.welsavia.sbervs.gateway

import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.player.Player

interface AudioGateway {

    fun setAudio(audio: Audio)

    fun getAudio(): Audio?

    fun playOrPause()

    fun play()

    fun pause()

    fun setSpeed(speed: Float)

    fun fastForward(stepInMillis: Long)

    fun rewind(stepInMillis: Long)

    fun seekTo(positionInMillis: Long)

    /**
     * positionInMillis defaults to 0, so the chosen track starts from its beginning.
     */
    fun setPosition(playlistPosition: Int, positionInMillis: Long = 0)

    fun close()

    fun setVolume(volume: Float)

    fun addPlayerEventsListener(listener: PlayerCallback)

    fun removePlayerEventsListener(listener: PlayerCallback): Boolean

    interface PlayerCallback : Player.PlayerCallback {
        fun onClose()
    }

    interface AudioGatewayCallback {
        fun addListener(listener: PlayerCallback)

        fun removeListener(listener: PlayerCallback): Boolean
    }
}
