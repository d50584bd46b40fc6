/*
 * Adapts the shared audio-focus handling in AudioFocusHelper to the audio player by forwarding its
 * four playback and volume hooks unchanged to AudioGateway, so the base class decides when each
 * one runs.
 */
package ru.welsavia.sbervs.player.audio

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.player.AudioFocusHelper

class AudioPlayerAudioFocusHelper(
    private val audioGateway: AudioGateway,
    context: Context,
    mediaSessionCompat: MediaSessionCompat
) : AudioFocusHelper(context, mediaSessionCompat) {

    override fun play() = audioGateway.play()

    override fun pause() = audioGateway.pause()

    override fun playOrPause() = audioGateway.playOrPause()

    override fun setVolume(volume: Float) = audioGateway.setVolume(volume)

}
