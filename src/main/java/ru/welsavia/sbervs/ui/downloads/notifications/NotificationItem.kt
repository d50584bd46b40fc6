/*
 * Builds the Android notifications shown for one material download, keyed by its id. The
 * constructor prepares two PendingIntents and one reusable ongoing builder. Callers feed byte
 * counts through updateProgress, then call createInProgressNotification to get a notification with
 * the current percentage, and call createDoneNotification once the download finishes. Both intents
 * carry the same id, and ACTION_KEY tells an open request for MainActivity apart from a cancel
 * request for DownloadsService.
 */
package ru.welsavia.sbervs.ui.downloads.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.liulishuo.filedownloader.util.FileDownloadHelper

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.color
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.domain.material.MaterialSourceType.AUDIO
import ru.welsavia.sbervs.domain.material.MaterialSourceType.BOOK
import ru.welsavia.sbervs.domain.material.MaterialSourceType.VIDEO
import ru.welsavia.sbervs.downloads.DownloadsService
import ru.welsavia.sbervs.system.FileDownloadNotificationHelper
import ru.welsavia.sbervs.ui.main.MainActivity

class NotificationItem(
        val id: Int,
        private val title: String,
        private val type: MaterialSourceType) {

    /**
     * Byte counts from the latest updateProgress call; both stay 0 until the first call.
     */
    private var sofar = 0L
    private var total = 0L

    private val openDownloadsIntent: Intent
    private val openDownloadsPendingIntent: PendingIntent

    private val cancelDownloadIntent: Intent
    private val cancelDownloadPendingIntent: PendingIntent

    /**
     * Shared by every in-progress notification, so only the progress bar changes between builds.
     */
    private val builder: NotificationCompat.Builder

    init {
        openDownloadsIntent = Intent(FileDownloadHelper.getAppContext(), MainActivity::class.java).apply {
            putExtra(DOWNLOAD_ID, id)
            putExtra(ACTION_KEY, ACTION_OPEN_DOWNLOADS)
        }
        // The download id doubles as the request code, so each download gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when one with the same id
        // already exists.
        openDownloadsPendingIntent = PendingIntent.getActivity(FileDownloadHelper.getAppContext(), id, openDownloadsIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        cancelDownloadIntent = Intent(FileDownloadHelper.getAppContext(), DownloadsService::class.java).apply {
            putExtra(DOWNLOAD_ID, id)
            putExtra(ACTION_KEY, ACTION_CANCEL_DOWNLOAD)
        }
        // Delivered to DownloadsService, which gets ACTION_CANCEL_DOWNLOAD and the id from the
        // extras.
        cancelDownloadPendingIntent = PendingIntent.getService(FileDownloadHelper.getAppContext(), id, cancelDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        builder = NotificationCompat.Builder(FileDownloadHelper.getAppContext(), FileDownloadNotificationHelper.FILEDOWNLOADER_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setColorized(false)
                .setColor(FileDownloadHelper.getAppContext().resources.color(R.color.accent))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(title)
                .setContentText(FileDownloadHelper.getAppContext().getString(when (type) {
                    // This when needs a branch for each MaterialSourceType, so a new type must
                    // also be handled here and in createDoneNotification.
                    BOOK -> R.string.download_notification_book_downloading
                    AUDIO -> R.string.download_notification_audio_downloading
                    VIDEO -> R.string.download_notification_video_downloading
                }))
                .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                .addAction(
                        NO_DRAWABLE_RES_ID,
                        FileDownloadHelper.getAppContext().getString(R.string.download_notification_cancel),
                        cancelDownloadPendingIntent
                )
    }

    fun createInProgressNotification(indeterminate: Boolean): Notification {
        // Whole percent of MAX_PROGRESS: sofar 250 and total 1000 give 0.25 × 100 = 25. Before any
        // updateProgress call, 0 / 0f is NaN, which toInt turns into 0.
        val percent = (sofar / total.toFloat() * 100).toInt()

        return builder
                .setProgress(MAX_PROGRESS, percent, indeterminate)
                .build()
    }

    fun createDoneNotification(): Notification {
        val text = FileDownloadHelper.getAppContext().getText(when (type) {
            BOOK -> R.string.download_notification_book_downloaded
            AUDIO -> R.string.download_notification_audio_downloaded
            VIDEO -> R.string.download_notification_video_downloaded
        })

        // Uses a fresh builder rather than the shared one, so this notification has no progress
        // bar or cancel action. It can be swiped away, and a tap dismisses it and opens
        // MainActivity with the open-downloads extras.
        return NotificationCompat.Builder(FileDownloadHelper.getAppContext(), FileDownloadNotificationHelper.FILEDOWNLOADER_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setColor(FileDownloadHelper.getAppContext().resources.color(R.color.accent))
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_file_download_done_white_24dp)
                .setContentText(FileDownloadHelper.getAppContext().getString(when (type) {
                    BOOK -> R.string.download_notification_book_downloaded
                    AUDIO -> R.string.download_notification_audio_downloaded
                    VIDEO -> R.string.download_notification_video_downloaded
                }))
                .setContentIntent(openDownloadsPendingIntent)
                .build()
    }

    /**
     * Only stores the counts; nothing is shown until createInProgressNotification is called again.
     */
    fun updateProgress(sofar: Long, total: Long) {
        this.sofar = sofar
        this.total = total
    }

    companion object {
        /**
         * Extra keys read by MainActivity and DownloadsService; ACTION_KEY holds one of the
         * ACTION_ values below.
         */
        const val DOWNLOAD_ID = "ru.welsavia.sbervs.ui.downloads.notifications.NotificationItem.DOWNLOAD_ID"
        const val ACTION_KEY = "ru.welsavia.sbervs.ui.downloads.notifications.NotificationItem.ACTION_KEY"

        const val ACTION_OPEN_DOWNLOADS = 0
        const val ACTION_CANCEL_DOWNLOAD = 1

        private const val MAX_PROGRESS = 100
        /**
         * A resource id of 0 adds the cancel action without an icon.
         */
        private const val NO_DRAWABLE_RES_ID = 0
    }
}
