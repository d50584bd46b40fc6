// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val RESULT_END_OF_INPUT = -1
}

/** Playback speed and pitch. */
class PlaybackParameters(val speed: Float, val pitch: Float)

/** A playback failure; [type] tells where it came from. */
class ExoPlaybackException private constructor(val type: Int, cause: Throwable) : Exception(cause) {
    companion object {
        const val TYPE_SOURCE = 0
        const val TYPE_RENDERER = 1
        const val TYPE_UNEXPECTED = 2

        @JvmStatic
        fun createForSource(cause: java.io.IOException) = ExoPlaybackException(TYPE_SOURCE, cause)
    }
}

/** Thrown when seeking to a window the playlist does not have. */
class IllegalSeekPositionException(val windowIndex: Int, val positionMs: Long) :
    IllegalStateException("Illegal seek position: window $windowIndex, $positionMs ms")

/** Stand-in parts the player is built from; they hold no state here. */
interface RenderersFactory
interface LoadControl
class DefaultRenderersFactory(context: android.content.Context) : RenderersFactory
class DefaultLoadControl : LoadControl
