package ru.welsavia.sbervs.player

import android.content.Context
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.IllegalSeekPositionException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway

/**
 * Wraps a SimpleExoPlayer. Seeks made through this wrapper are reported to the seek listeners
 * with the position they started from; a seek to a position the playlist does not have is logged
 * and rethrown.
 */
class ExtendedSimpleExoPlayer(
    context: Context,
    renderersFactory: DefaultRenderersFactory,
    trackSelector: DefaultTrackSelector,
    loadControl: DefaultLoadControl,
    private val exceptionLoggerGateway: ExceptionLoggerGateway
) {
    val exoPlayer: SimpleExoPlayer =
        ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector, loadControl)

    private val seekListeners = mutableSetOf<SeekListener>()

    fun addSeekListener(listener: SeekListener) {
        seekListeners.add(listener)
    }

    /**
     * Seeks within the current playlist item.
     */
    fun seekTo(positionMs: Long) = seekTo(exoPlayer.currentWindowIndex, positionMs)

    fun seekTo(windowIndex: Int, positionMs: Long) {
        val fromTimeInMillis = exoPlayer.currentPosition
        try {
            exoPlayer.seekTo(windowIndex, positionMs)
        } catch (e: IllegalSeekPositionException) {
            exceptionLoggerGateway.logException(e)
            throw e
        }
        seekListeners.forEach { it.onSeek(fromTimeInMillis, positionMs) }
    }

    interface SeekListener {
        fun onSeek(fromTimeInMillis: Long, toTimeInMillis: Long)
    }
}
