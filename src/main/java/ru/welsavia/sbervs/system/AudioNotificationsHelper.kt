/*
 * Builds and posts the single audio player notification. createNotificationsChannel must run
 * before posting on Android 8 and later, because the builder names that channel.
 * createNotifications renders compact and expanded custom views through PlayerRemoteViews.
 * showNotification posts the result under NOTIFICATION_ID, so each call replaces the previous one,
 * and cancelNotification removes it.
 */
package ru.welsavia.sbervs.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.ui.audio.remote.PlayerRemoteViews

class AudioNotificationsHelper(
    private val context: Context,
    private val playerRemoteViews: PlayerRemoteViews
) {

    companion object {
        private const val AUDIO_PLAYER_CHANNEL_ID = "AUDIO_PLAYER_CHANNEL"
        private const val AUDIO_PLAYER_CHANNEL_NAME = "AUDIO_PLAYER_CHANNEL"
        const val NOTIFICATION_ID = 1
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showNotification(
        isPlaying: Boolean, audio: Audio, playlistPosition: Int, deleteIntent: PendingIntent
    ) {
        notificationManager.notify(
            NOTIFICATION_ID,
            createNotifications(audio, isPlaying, playlistPosition, deleteIntent)
        )
    }

    fun createNotificationsChannel() {
        // Channels exist only from API 26; on older versions sound and vibration come from the
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            AUDIO_PLAYER_CHANNEL_ID,
            AUDIO_PLAYER_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // The channel is silent and has no vibration, so frequent play/pause updates do not alert
        // the user.
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.vibrationPattern = null
        notificationManager.createNotificationChannel(channel)
    }

    fun createNotifications(
        audio: Audio, isPlaying: Boolean, playlistPosition: Int, deleteIntent: PendingIntent
    ): Notification {
        // isPlaying true selects the play-arrow drawable, and false selects the pause drawable.
        val icon =
            if (isPlaying) R.drawable.ic_play_arrow_grey_36dp else R.drawable.ic_pause_grey_36dp
        val contentRemoteViews = playerRemoteViews.createNotificationRemoteViews(
            R.layout.layout_player_notification, isPlaying, audio, playlistPosition
        )
        val expandedRemoteViews = playerRemoteViews.createExtendedNotificationRemoteViews(
            R.layout.layout_player_notification_extended, isPlaying, audio, playlistPosition
        )
        // Auto-cancel off keeps the notification after a tap; the delete intent fires only when
        // the user dismisses it.
        val notification = NotificationCompat.Builder(context, AUDIO_PLAYER_CHANNEL_ID)
            .setSmallIcon(icon)
            .setCustomContentView(contentRemoteViews)
            .setCustomBigContentView(expandedRemoteViews)
            .setVibrate(longArrayOf(0, 0, 0))
            .setSound(null)
            .setAutoCancel(false)
            .setDeleteIntent(deleteIntent)
            .build()
        // Runs after build because it takes the finished notification and its id together with
        // both views.
        playerRemoteViews.setNotificationImage(
            notification, NOTIFICATION_ID, contentRemoteViews, expandedRemoteViews, audio
        )
        return notification
    }

    fun cancelNotification() = notificationManager.cancel(NOTIFICATION_ID)
}
