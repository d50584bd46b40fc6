package ru.welsavia.sbervs.database.downloads

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a Download removes its tasks through s_id. The s_id index serves that cascade and the
 * relation lookup.
 */
@Entity(
    tableName = "download_task",
    foreignKeys = [
        ForeignKey(
            Download::class,
            parentColumns = ["s_id"],
            childColumns = ["s_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("s_id")]
)
data class DownloadTask(
    @PrimaryKey(autoGenerate = true) val dId: Int?,
    @ColumnInfo(name = "s_id") val downloadId: Long,
    @ColumnInfo(name = "file_downloader_task_id") val fileDownloaderTaskId: Int,
    @ColumnInfo(name = "url") val url: String,
    @ColumnInfo(name = "path") val path: String,
)
