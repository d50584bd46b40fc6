package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.audio.screen.AudioPlayerPm

/**
 * Reads the material id the audio player screen set as a Koin property and resolves the rest from
 * Koin on every call, so each call returns a new AudioPlayerPm.
 */
internal class AudioPlayerPmProvider(private val applicationContext: Context) : () -> AudioPlayerPm {

    override fun invoke(): AudioPlayerPm = with(applicationContext) {
        AudioPlayerPm(getProperty(UiModule.AUDIO_PLAYER_SCREEN_MATERIAL_ID), get(), get(), get(), get(), get())
    }
}
