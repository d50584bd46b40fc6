/*
 * Builds the RemoteViews for the audio player notification in a compact layout and an extended one
 * with a close button, then loads the poster into both. The PendingIntents are created once per
 * instance and shared by every view built. Control taps go to PlayerService, and a tap on the
 * notification body opens MainActivity. Callers build both views first, then pass them with the
 * posted notification and its id to setNotificationImage.
 */
package ru.welsavia.sbervs.ui.audio.remote

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.NotificationTarget

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.player.audio.PlayerService
import ru.welsavia.sbervs.ui.main.MainActivity

class PlayerRemoteViews(val context: Context) {

    companion object {
        /**
         * Milliseconds, so each rewind or fast-forward moves 15 seconds.
         */
        private const val REWIND_STEP = 15000L
    }

    /**
     * Each service PendingIntent uses request code 0 and no flags. The system tells them apart
     * only by their Intents.
     */
    private val playPausePendingIntent = PendingIntent.getService(
        context, 0, PlayerService.getPlayPauseIntent(context), 0
    )

    private val rewindPendingIntent = PendingIntent.getService(
        context, 0, PlayerService.getRewindIntent(context, REWIND_STEP), 0
    )

    private val fastForwardPendingIntent = PendingIntent.getService(
        context, 0, PlayerService.getFastForwardIntent(context, REWIND_STEP), 0
    )

    private val closePendingIntent = PendingIntent.getService(
        context, 0, PlayerService.getCloseIntent(context), 0
    )

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing MainActivity.
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
     */
    private val startActivityPendingIntent = PendingIntent.getActivity(
        context,
        0,
        MainActivity.getExpandBottomSheetIntent(context).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP },
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * The layout passed here must also contain R.id.closeButton.
     */
    fun createExtendedNotificationRemoteViews(layout: Int, isPlaying: Boolean, audio: Audio, playlistPosition: Int): RemoteViews {
        return createNotificationRemoteViews(layout, isPlaying, audio, playlistPosition).apply {
            setOnClickPendingIntent(R.id.closeButton, closePendingIntent)
        }
    }

    /**
     * The layout must contain the trackTitle, trackAuthor, playPause, notification, rewind and
     * fastForward ids. The button shows a pause icon while playing and a play icon otherwise.
     */
    fun createNotificationRemoteViews(layout: Int, isPlaying: Boolean, audio: Audio, playlistPosition: Int): RemoteViews {
        val pauseButtonIcon =
            if (isPlaying) R.drawable.ic_pause_grey_36dp
            else R.drawable.ic_play_arrow_grey_36dp

        return RemoteViews(context.packageName, layout).apply {
            setTextViewText(R.id.trackTitle, getTitle(audio, playlistPosition))
            setTextViewText(R.id.trackAuthor, audio.author)
            setImageViewResource(R.id.playPause, pauseButtonIcon)
            setOnClickPendingIntent(R.id.notification, startActivityPendingIntent)
            setOnClickPendingIntent(R.id.playPause, playPausePendingIntent)
            setOnClickPendingIntent(R.id.rewind, rewindPendingIntent)
            setOnClickPendingIntent(R.id.fastForward, fastForwardPendingIntent)
        }
    }

    fun setNotificationImage(
        notification: Notification,
        notificationId: Int,
        notificationView: RemoteViews,
        extendedNotificationView: RemoteViews,
        audio: Audio
    ) {
        // There is one NotificationTarget per view. Each sets the bitmap on R.id.poster when it
        // loads and re-posts the notification under notificationId. Because of this, the poster is
        // requested twice.
        val notificationTarget =
            NotificationTarget(context, R.id.poster, notificationView, notification, notificationId)
        val extendedNotificationTarget =
            NotificationTarget(context, R.id.poster, extendedNotificationView, notification, notificationId)

        Glide.with(context)
            .asBitmap()
            .load(audio.posterUrl)
            .into(notificationTarget)

        Glide.with(context)
            .asBitmap()
            .load(audio.posterUrl)
            .into(extendedNotificationTarget)
    }

    private fun getTitle(audio: Audio, playlistPosition: Int = 0): String {
        // For example, an audio with 3 URLs at playlistPosition 0 gets the formatted title with
        // number 1. An audio with a single URL shows its plain title.
        return if (audio.audioUrls.size > 1) {
            context.getString(
                R.string.screen_audio_player_title_file_number,
                audio.title,
                playlistPosition + 1
            )
        } else {
            audio.title
        }
    }
}
