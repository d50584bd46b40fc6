package ru.welsavia.sbervs.database.downloads

import androidx.room.ColumnInfo
import androidx.room.Entity
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.material.MaterialSourceType

/**
 * One row per user, material and type. s_id is not the key, so inserting the same triple again
 * replaces the row.
 */
@Entity(
    tableName = "downloading",
    primaryKeys = ["user_id", "material_id", "material_type"]
)
data class Download(
    @ColumnInfo(name = "s_id") val sId: Int?, // ID загрузки, на него ссылаются задания загрузки
    @ColumnInfo(name = "user_id") val userId: Int,
    @ColumnInfo(name = "material_id") val materialId: Int,
    @ColumnInfo(name = "material_type") val materialType: MaterialSourceType,
    @ColumnInfo(name = "download_state") val downloadState: DownloadState,
    @ColumnInfo(name = "total_bytes", defaultValue = "0") val totalBytes: Long,
    @ColumnInfo(name = "material_json") val materialJson: String,
)
