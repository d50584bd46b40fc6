// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/** Player constants and the listener interface. */
interface Player {
    /**
     * Only these callbacks exist here. ExoPlayer's listener also has timeline, shuffle-mode and
     * seek-processed callbacks.
     */
    interface EventListener {
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onPlayerError(error: ExoPlaybackException) {}
        fun onPositionDiscontinuity(reason: Int) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
        const val REPEAT_MODE_ALL = 2
        const val DISCONTINUITY_REASON_PERIOD_TRANSITION = 0
        const val DISCONTINUITY_REASON_SEEK = 1
    }
}
