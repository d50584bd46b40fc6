/*
 * Defines the playback contract: preparing one URI or a playlist, transport controls, moving
 * within the playlist, and read/write properties for position, speed, looping and volume.
 * Observers register through PlayerCallback, whose methods report preparation, release, track
 * changes, progress, seeks, errors, loading and network waits.
 */
package ru.welsavia.sbervs.player

import android.net.Uri
import ru.welsavia.sbervs.domain.progress.Position

interface Player {
    fun prepare(uri: Uri)
    fun prepare(uris: List<Uri>)
    fun play()
    fun pause()
    fun release()
    fun addListener(listener: PlayerCallback)
    fun removeListener(listener: PlayerCallback): Boolean
    /**
     * Callers that omit the offset pass 0 milliseconds.
     */
    fun setPlaylistPosition(playlistPosition: Int, positionInMillis: Long = 0)
    val listeners: MutableSet<PlayerCallback>
    fun getPlaylistPosition(): Position
    val duration: Long

    var positionInMillis: Long
    var speed: Float
    var loop: Boolean
    var volume: Float
    val isPlaying: Boolean
    val isReleased:Boolean

    interface PlayerCallback {
        fun onPrepared()
        fun onReleased()
        fun onTrackChanged(playlistPosition: Int)
        fun onError(error: String)
        fun onPlayerProgress(currentPosition: Long)
        fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long)
        fun onDurationChanged(duration: Long)
        fun onPreparing()
        fun onPlaying(currentPosition: Long)
        fun onPaused(currentPosition: Long)
        fun onPlaylistEnded()
        fun onLoadingChanged(isLoading: Boolean)
        fun onSetSpeed(speed:Float)
        fun onWaitingForNetwork()
    }
}
