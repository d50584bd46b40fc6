// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

object ExoPlayerFactory {
    /**
     * The renderers factory, track selector and load control are passed on, but this player
     * ignores them. ExoPlayer builds its renderers and buffering from them.
     */
    @JvmStatic
    fun newSimpleInstance(
        context: Context,
        renderersFactory: RenderersFactory,
        trackSelector: TrackSelector,
        loadControl: LoadControl
    ) = SimpleExoPlayer(context, renderersFactory, trackSelector, loadControl)
}

/**
 * Plays a playlist of progressive files without decoding them: each window's file is read through
 * the app's data source (BUFFERING), its duration taken from the container (READY), and the position
 * then advances with the clock at the chosen speed while playWhenReady is set; at a window's end it
 * moves to the next one (or repeats, or ENDS). Listeners are called on the thread that created it.
 */
open class SimpleExoPlayer(
    context: Context,
    renderersFactory: RenderersFactory,
    trackSelector: TrackSelector,
    loadControl: LoadControl
) : Player {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Player.EventListener>()
    private var sources: List<ExtractorMediaSource> = emptyList()
    private val durations = HashMap<Int, Long>()
    private var loadGeneration = 0
    private var positionMs = 0L
    private var positionAt = 0L
    private val windowEnd = Runnable { onWindowEnd() }

    var playbackState = Player.STATE_IDLE
        private set

    var currentWindowIndex = 0
        private set

    /**
     * A plain field with no effect here. ExoPlayer applies the volume to its audio renderers.
     */
    var volume = 1f

    var playWhenReady = false
        set(value) {
            syncPosition()
            val changed = field != value
            field = value
            if (changed) listeners.forEach { it.onPlayerStateChanged(value, playbackState) }
            scheduleWindowEnd()
        }

    var repeatMode = Player.REPEAT_MODE_OFF
        set(value) {
            field = value
            listeners.forEach { it.onRepeatModeChanged(value) }
        }

    var playbackParameters = PlaybackParameters(1f, 1f)
        set(value) {
            syncPosition()
            field = value
            listeners.forEach { it.onPlaybackParametersChanged(value) }
            scheduleWindowEnd()
        }

    /** Duration of the current window in ms, [C.TIME_UNSET] until its file has been read. */
    val duration: Long
        get() = durations[currentWindowIndex] ?: C.TIME_UNSET

    val currentPosition: Long
        get() {
            val advanced = if (isAdvancing) positionMs + ((now() - positionAt) * playbackParameters.speed).toLong() else positionMs
            return durations[currentWindowIndex]?.let { minOf(advanced, it) } ?: advanced
        }

    val contentPosition: Long
        get() = currentPosition

    private val isAdvancing get() = playWhenReady && playbackState == Player.STATE_READY

    private fun now() = SystemClock.elapsedRealtime()

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    fun prepare(mediaSource: MediaSource) = prepare(mediaSource, true, true)

    /**
     * resetState is ignored here, and the known durations are always cleared. In ExoPlayer it
     * decides whether the timeline and manifest are reset.
     */
    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        sources = flatten(mediaSource)
        durations.clear()
        if (resetPosition) {
            currentWindowIndex = 0
            positionMs = 0
        }
        load(currentWindowIndex)
    }

    fun seekTo(positionMs: Long) = seekTo(currentWindowIndex, positionMs)

    fun seekTo(windowIndex: Int, positionMs: Long) {
        if (sources.isNotEmpty() && windowIndex !in sources.indices) throw IllegalSeekPositionException(windowIndex, positionMs)
        currentWindowIndex = windowIndex
        this.positionMs = maxOf(0L, positionMs)
        positionAt = now()
        listeners.forEach { it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK) }
        when {
            sources.isEmpty() || playbackState == Player.STATE_IDLE -> Unit
            durations[windowIndex] == null -> load(windowIndex)
            else -> { setState(Player.STATE_READY); scheduleWindowEnd() }
        }
    }

    fun stop() {
        syncPosition()
        loadGeneration++
        handler.removeCallbacks(windowEnd)
        setState(Player.STATE_IDLE)
    }

    fun release() {
        stop()
        listeners.clear()
    }

    private fun flatten(source: MediaSource): List<ExtractorMediaSource> = when (source) {
        is ConcatenatingMediaSource -> source.sources.flatMap { flatten(it) }
        is ExtractorMediaSource -> listOf(source)
        else -> emptyList()
    }

    private fun syncPosition() {
        positionMs = currentPosition
        positionAt = now()
    }

    private fun setState(state: Int) {
        if (state == playbackState) return
        syncPosition()
        playbackState = state
        listeners.forEach { it.onPlayerStateChanged(playWhenReady, state) }
    }

    /** Reads the window's file on a worker thread, then reports READY (or an error) here. */
    private fun load(index: Int) {
        val generation = ++loadGeneration
        handler.removeCallbacks(windowEnd)
        setState(Player.STATE_BUFFERING)
        listeners.forEach { it.onLoadingChanged(true) }
        val source = sources.getOrNull(index) ?: return
        Thread({
            val result = try {
                source.load()
            } catch (e: IOException) {
                e
            } catch (e: RuntimeException) {
                IOException(e)
            }
            handler.post {
                if (generation != loadGeneration) return@post
                if (result is IOException) {
                    Log.e(TAG, "Source error: ${source.uri}", result)
                    setState(Player.STATE_IDLE)
                    val error = ExoPlaybackException.createForSource(result)
                    listeners.forEach { it.onPlayerError(error) }
                } else {
                    durations[index] = result as Long
                    if (index == currentWindowIndex) {
                        // Empty track groups and selections are reported here. ExoPlayer passes
                        // the tracks it found in the media.
                        listeners.forEach { it.onTracksChanged(TrackGroupArray(), TrackSelectionArray()) }
                        positionAt = now()
                        setState(Player.STATE_READY)
                        scheduleWindowEnd()
                    }
                }
                // Loading ends after the player is ready, as with a real player.
                listeners.forEach { it.onLoadingChanged(false) }
            }
        }, "ExoPlayer:Loader").start()
    }

    private fun scheduleWindowEnd() {
        handler.removeCallbacks(windowEnd)
        val duration = durations[currentWindowIndex] ?: return
        if (isAdvancing) handler.postDelayed(windowEnd, maxOf(0L, ((duration - currentPosition) / playbackParameters.speed).toLong()))
    }

    private fun onWindowEnd() {
        val next = when {
            repeatMode == Player.REPEAT_MODE_ONE -> currentWindowIndex
            currentWindowIndex + 1 < sources.size -> currentWindowIndex + 1
            repeatMode == Player.REPEAT_MODE_ALL -> 0
            else -> -1
        }
        if (next < 0) {
            setState(Player.STATE_ENDED)
            return
        }
        currentWindowIndex = next
        positionMs = 0
        positionAt = now()
        listeners.forEach { it.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) }
        if (durations[next] == null) load(next) else scheduleWindowEnd()
    }

    private companion object {
        const val TAG = "SimpleExoPlayer"
    }
}
