/*
 * Holds scope name constants for the audio player and video screen.
 */
package ru.welsavia.sbervs

object Scopes {

    const val AUDIO_PLAYER = "audio_player"
    const val VIDEO_SCREEN = "video_screen"

}
