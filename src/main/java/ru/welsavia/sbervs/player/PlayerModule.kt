package ru.welsavia.sbervs.player

import android.support.v4.media.session.MediaSessionCompat
import org.koin.android.module.AndroidModule
import ru.welsavia.sbervs.Scopes
import ru.welsavia.sbervs.gateway.VideoGatewayDefinition
import ru.welsavia.sbervs.player.audio.AudioPlayerAudioFocusHelper
import ru.welsavia.sbervs.player.video.VideoPlayerAudioFocusHelper

/**
 * Players and their media sessions live in sub-contexts, so releasing the context (PlayerService
 * on destroy, VideoPm on destroy) drops them and the next use builds fresh ones. Within a context
 * each bean is a single instance: the video screen and VideoGateway share one player.
 */
class PlayerModule : AndroidModule() {
    override fun context() = applicationContext {
        context(Scopes.AUDIO_PLAYER) {
            provide<Player>(name = "player_default") { ExoPlayer(get(), get(), get(), get()) }
            provide(name = "media_session_audio") { MediaSessionCompat(context, "media_session_audio") }
            provide { AudioPlayerAudioFocusHelper(get(), get(), get("media_session_audio")) }
        }

        context(Scopes.VIDEO_SCREEN) {
            provide(name = "player_video") { ExoPlayer(get(), get(), get(), get()) }
            provide(name = "media_session_video") { MediaSessionCompat(context, "media_session_video") }
            provide { VideoPlayerAudioFocusHelper(get(), get(), get("media_session_video")) }
            VideoGatewayDefinition(this)
        }
    }
}
