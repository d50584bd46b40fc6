package ru.welsavia.sbervs.database.downloads

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.material.MaterialSourceType

/**
 * One row per user, material and type. sId is the key, and the unique index on the triple makes
 * inserting the same triple again replace the row.
 */
@Entity(
    tableName = "downloads",
    indices = [Index(value = ["user_id", "material_id", "material_type"], unique = true)]
)
data class Download(
    @PrimaryKey(autoGenerate = true) val sId: Int?, // ID загрузки, на него ссылаются задания загрузки
    @ColumnInfo(name = "user_id") val userId: Int,
    @ColumnInfo(name = "material_id") val materialId: Int,
    @ColumnInfo(name = "material_type") val materialType: MaterialSourceType,
    @ColumnInfo(name = "download_state") val downloadState: DownloadState,
    @ColumnInfo(name = "total_bytes") val totalBytes: Long,
    @ColumnInfo(name = "material_json") val materialJson: String,
)
