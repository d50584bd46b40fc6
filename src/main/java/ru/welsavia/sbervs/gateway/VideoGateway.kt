/*
 * Wraps a Player for video playback. Simple methods forward play, pause, volume, speed and
 * listener calls, and the seek helpers clamp the target time. A listener registered at
 * construction applies initialPosition when the player reports onPrepared, then clears it. A saved
 * position is therefore used only for the first preparation after it is set. Set initialPosition
 * before calling prepare to resume at a given track and offset.
 */
package ru.welsavia.sbervs.gateway

import android.net.Uri
import com.google.android.exoplayer2.IllegalSeekPositionException
import ru.welsavia.sbervs.domain.progress.Position
import ru.welsavia.sbervs.player.Player
import timber.log.Timber

class VideoGateway(private val player: Player) {

    /**
     * One-shot start position; it is reset to null on the next onPrepared whether or not the seek
     * succeeds.
     */
    var initialPosition: Position? = null

    init {
        player.addListener(object : Player.PlayerCallback {
            override fun onPrepared() {
                initialPosition?.let { initPosition ->
                    try {
                        // An out-of-range track or offset throws IllegalSeekPositionException,
                        // which is logged here instead of propagating out of the callback.
                        player.setPlaylistPosition(initPosition.playlistPosition, initPosition.positionInMillis)
                    } catch (e: IllegalSeekPositionException) {
                        Timber.e("Can't seek to start position. Track number = ${initPosition.playlistPosition}, position = ${initPosition.positionInMillis}")
                    }
                    initialPosition = null
                }
            }

            override fun onPlaylistEnded() {}
            override fun onError(error: String) {}
            override fun onPreparing() {}
            override fun onPlaying(currentPosition: Long) {}
            override fun onLoadingChanged(isLoading: Boolean) {}
            override fun onTrackChanged(playlistPosition: Int) {}
            override fun onPaused(currentPosition: Long) {}
            override fun onDurationChanged(duration: Long) {}
            override fun onPlayerProgress(currentPosition: Long) {}
            override fun onReleased() {}
            override fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long) {}
            override fun onWaitingForNetwork() {}
            override fun onSetSpeed(speed: Float) {}
        })
    }

    fun prepare(uri: Uri) {
        player.prepare(uri)
    }

    fun playOrPause() {
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
    }

    fun play() {
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    fun setSpeed(speed: Float) {
        player.speed = speed
    }

    /**
     * Clamps at the duration: at 58000 ms of a 60000 ms video, a 10000 ms step lands at 60000.
     */
    fun fastForward(stepInMillis: Long) {
        var newPosition = player.positionInMillis + stepInMillis
        if (newPosition > player.duration) {
            newPosition = player.duration
        }
        Timber.d("rewind. Current position ${player.positionInMillis} rewind to $newPosition. Rewind step $stepInMillis")
        player.positionInMillis = newPosition
    }

    /**
     * Clamps at zero: at 3000 ms, a 10000 ms step lands at 0 instead of -7000.
     */
    fun rewind(stepInMillis: Long) {
        var newPosition = player.positionInMillis - stepInMillis
        if (newPosition < 0) {
            newPosition = 0L
        }
        Timber.d("rewind. Current position ${player.positionInMillis} rewind to $newPosition. Rewind step $stepInMillis")
        player.positionInMillis = newPosition
    }

    fun getPosition(): Position {
        return player.getPlaylistPosition()
    }

    fun release() {
        player.release()
    }

    fun addPlayerEventsListener(playerCallback: Player.PlayerCallback) {
        player.addListener(playerCallback)
    }

    fun removePlayerEventsListener(playerCallback: Player.PlayerCallback) {
        player.removeListener(playerCallback)
    }
}
