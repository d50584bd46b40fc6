/*
 * Started service that acts only on file-download notification intents carrying the cancel action.
 * It reads the download id from such an intent and asks the injected gateway to remove that
 * download. It ignores every other intent and refuses binding.
 */
package ru.welsavia.sbervs.downloads

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.koin.android.ext.android.inject
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.system.FileDownloadNotificationHelper
import ru.welsavia.sbervs.ui.downloads.notifications.NotificationItem

class DownloadsService : Service() {

    private val downloadsGateway: DownloadsGateway by inject()

    @SuppressLint("CheckResult")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (FileDownloadNotificationHelper.isFileDownloadIntent(intent) &&
            FileDownloadNotificationHelper.getAction(intent) == NotificationItem.ACTION_CANCEL_DOWNLOAD
        ) {
            val downloadId = FileDownloadNotificationHelper.getDownloadId(intent)
            cancelDownload(downloadId)
        }
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // killing it, which the non-null intent parameter relies on.
        return Service.START_NOT_STICKY
    }

    @SuppressLint("CheckResult")
    private fun cancelDownload(downloadId: Int) {
        // The disposable is dropped, so the removal runs on its own and is not tied to the service
        // lifecycle.
        downloadsGateway.removeDownload(downloadId).subscribe()
    }

    override fun onBind(intent: Intent): IBinder? = null
}
