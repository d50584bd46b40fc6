/*
 * Adapts AudioFocusHelper to the video player by forwarding focus callbacks to VideoGateway;
 * unlike the audio variant, play maps to pause, so only pause, toggle and volume calls reach the
 * gateway.
 */
package ru.welsavia.sbervs.player.video

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import ru.welsavia.sbervs.gateway.VideoGateway
import ru.welsavia.sbervs.player.AudioFocusHelper

class VideoPlayerAudioFocusHelper(
    private val videoGateway: VideoGateway,
    context: Context,
    mediaSessionCompat: MediaSessionCompat
) : AudioFocusHelper(context, mediaSessionCompat) {

    // Regaining audio focus keeps the video paused
    override fun play() = videoGateway.pause()

    override fun pause() = videoGateway.pause()

    override fun playOrPause() = videoGateway.playOrPause()

    override fun setVolume(volume: Float) {
        videoGateway.setVolume(volume)
    }
}
