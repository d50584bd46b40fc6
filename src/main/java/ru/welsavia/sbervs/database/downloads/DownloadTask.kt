/*
 * Stores one file fetch of a download (its URL, target path and file downloader task id), tied to
 * its parent Download row by download_id.
 */
package ru.welsavia.sbervs.database.downloads

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a Download removes its tasks through download_id, which refers to the Download's sId.
 */
@Entity(
    tableName = "download_tasks",
    foreignKeys = [
        ForeignKey(
            Download::class,
            parentColumns = ["sId"],
            childColumns = ["download_id"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * dId is null for a new task so Room generates it; downloadId must name an existing Download's sId
 * for the foreign key to hold.
 */
data class DownloadTask(
    @PrimaryKey(autoGenerate = true) val dId: Int?,
    @ColumnInfo(name = "download_id") val downloadId: Long,
    @ColumnInfo(name = "file_downloader_task_id") val fileDownloaderTaskId: Int,
    @ColumnInfo(name = "url") val url: String,
    @ColumnInfo(name = "path") val path: String,
)
