/*
 * Pauses playback when a becoming-noisy broadcast arrives or a headset-plug broadcast reports
 * unplugged, by starting PlayerService with its pause intent.
 */
package ru.welsavia.sbervs.player.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

class HeadsetBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val EXTRA_STATE = "state"
        private const val HEADSET_DEFAULT_STATE = -1
        private const val HEADSET_UNPLUGGED_STATE = 0
    }

    override fun onReceive(context: Context, intent: Intent) {

        // && binds tighter than ||, and a plug event lacking the state extra reads as -1, so it
        // does not pause.
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY ||
            intent.action == Intent.ACTION_HEADSET_PLUG &&
            intent.getIntExtra(EXTRA_STATE, HEADSET_DEFAULT_STATE) == HEADSET_UNPLUGGED_STATE
        ) {
            context.startService(PlayerService.getPauseIntent(context))
        }
    }
}
