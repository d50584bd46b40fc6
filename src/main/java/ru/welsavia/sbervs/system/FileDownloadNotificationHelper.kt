/*
 * Keeps a table of download notification items keyed by id and turns progress, indeterminate and
 * done events into system notifications for those items. Items must be registered with add first,
 * since every show method ignores an id it does not find. The first item shown with the foreground
 * flag while none holds that role becomes the FileDownloader service's foreground notification,
 * and all later ones are posted through NotificationManager. cancel passes the foreground role to
 * the item with the smallest remaining id, or stops foreground when the table is empty. showDone
 * swaps the progress notification for a done one after a short delay.
 */
package ru.welsavia.sbervs.system

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.util.SparseArray

import com.liulishuo.filedownloader.FileDownloader

import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.ui.downloads.notifications.NotificationItem

class FileDownloadNotificationHelper(
    private val downloadsGateway: DownloadsGateway,
    private val context: Context
) {
    /**
     * Resolved on first use, so building this helper does not touch system services.
     */
    private val manager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Bound to the main looper and used only to post the delayed done notification.
     */
    private val handler: Handler by lazy { Handler(context.mainLooper) }

    /**
     * The item whose notification is currently the downloader service's foreground notification,
     * or null when none is; cancel compares against it to decide how to remove a notification.
     */
    private var foregroundServiceNotificationItem: NotificationItem? = null

    /**
     * SparseArray keeps keys in ascending order, so valueAt(0) in cancel is the item with the
     * smallest id.
     */
    private val notificationArray = SparseArray<NotificationItem>()

    private fun getNotificationItemById(id: Int) = notificationArray.get(id)

    /**
     * Only forgets the item and returns it, or null for an unknown id; dismissing what is on
     * screen is left to cancel.
     */
    fun remove(id: Int): NotificationItem? {
        val notificationItem = getNotificationItemById(id)

        return if (notificationItem != null) {
            notificationArray.remove(id)
            notificationItem
        } else {
            null
        }
    }

    /**
     * Putting an item whose id is already present replaces the earlier item.
     */
    fun add(notification: NotificationItem) {
        notificationArray.remove(notification.id)
        notificationArray.put(notification.id, notification)
    }

    fun showProgress(id: Int, sofar: Long, total: Long) {
        getNotificationItemById(id)?.let { notificationItem ->
            notificationItem.updateProgress(sofar, total)
            // Passing false asks for a determinate bar, after updateProgress has stored the new
            // counts.
            show(id, notificationItem.createInProgressNotification(false), true)
        }
    }

    fun showIndeterminate(id: Int) {
        getNotificationItemById(id)?.let { notificationItem ->
            show(id, notificationItem.createInProgressNotification(true), true)
        }
    }

    /**
     * The done notification is built before cancel because cancel removes the item from the table.
     * Once it is shown 200 ms later, the id is no longer tracked, so a later cancel(id) leaves
     * that notification alone.
     */
    fun showDone(id: Int) {
        getNotificationItemById(id)?.let { notificationItem ->
            val notification = notificationItem.createDoneNotification()
            cancel(id)
            handler.postDelayed({
                show(id, notification, false)
            }, DONE_NOTIFICATION_DELAY)
        }
    }

    /**
     * If the removed item held the foreground role, the role moves on. For example, with items 3
     * and 7 tracked and 3 in the foreground, cancel(3) restarts foreground with item 7's
     * indeterminate notification. Cancelling the last item stops foreground and removes its
     * notification. Any other item is just cancelled in NotificationManager. Unknown ids do
     * nothing.
     */
    fun cancel(id: Int) {
        val notification = remove(id)

        notification?.let {
            if (foregroundServiceNotificationItem == notification) {
                if (notificationArray.size() > 0) {
                    foregroundServiceNotificationItem = notificationArray.valueAt(0)
                    foregroundServiceNotificationItem?.let { item ->
                        FileDownloader.getImpl().startForeground(item.id, item.createInProgressNotification(true))
                    }
                } else {
                    foregroundServiceNotificationItem = null
                    FileDownloader.getImpl().stopForeground(true)
                }
            } else {
                manager.cancel(id)
            }
        }
    }

    fun removeDownload(downloadId: Int) {
        downloadsGateway.removeDownload(downloadId)
    }

    /**
     * Only a foreground-flagged call made while no item holds the role claims it. Every other
     * call, including done notifications, goes through notify with the same id, which replaces an
     * earlier notification for that id.
     */
    private fun show(id: Int, notification: Notification, foreground: Boolean) {

        // Runs before every post, so the channel exists before anything uses it. Creating a
        // channel again with the same id does not add a second one.
        manager.createNotificationsChannel()

        if (foreground && foregroundServiceNotificationItem == null) {

            foregroundServiceNotificationItem = getNotificationItemById(id)
            FileDownloader.getImpl().startForeground(id, notification)
        } else {
            manager.notify(id, notification)
        }
    }

    private fun NotificationManager.createNotificationsChannel() {

        val sdkVersion = Build.VERSION.SDK_INT

        // Notification channels exist only from API 26, so older versions skip this.
        if (sdkVersion < Build.VERSION_CODES.O) {
            return
        }

        // Low importance, with no sound and no vibration, so frequent progress updates stay
        // silent.
        val channel = NotificationChannel(
            FILEDOWNLOADER_CHANNEL_ID,
            FILEDOWNLOADER_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.vibrationPattern = null
        createNotificationChannel(channel)
    }

    companion object {
        /**
         * Delay in milliseconds before the done notification is posted.
         */
        private const val DONE_NOTIFICATION_DELAY = 200L
        const val FILEDOWNLOADER_CHANNEL_ID = "ru.welsavia.sbervs.system.FileDownloadNotificationHelper.FILEDOWNLOADER_CHANNEL_ID"
        const val FILEDOWNLOADER_CHANNEL_NAME = "FILEDOWNLOADER_CHANNEL"

        /**
         * A null intent or one without the download id extra is not treated as a download intent.
         */
        fun isFileDownloadIntent(intent: Intent?) =
            (intent != null) && intent.hasExtra(NotificationItem.DOWNLOAD_ID)

        /**
         * Sentinel for a missing extra, so an actual value of -1 is rejected the same way.
         */
        private const val INVALID_EXTRA = -1
        /**
         * Throws IllegalStateException when the action extra is absent; getDownloadId below does
         * the same for the id.
         */
        fun getAction(intent: Intent): Int {
            val result = intent.getIntExtra(NotificationItem.ACTION_KEY, INVALID_EXTRA)
            if (result == INVALID_EXTRA) {
                throw IllegalStateException("Invalid file download intent")
            } else {
                return result
            }
        }

        fun getDownloadId(intent: Intent): Int {
            val result = intent.getIntExtra(NotificationItem.DOWNLOAD_ID, INVALID_EXTRA)

            if (result == INVALID_EXTRA) {
                throw IllegalStateException("Invalid file download intent")
            } else {
                return result
            }
        }
    }
}
