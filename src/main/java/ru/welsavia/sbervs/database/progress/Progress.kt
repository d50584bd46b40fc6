package ru.welsavia.sbervs.database.progress

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row is one user's saved playback position in one material.
 */
@Entity(
    tableName = "user_material_progress"
)
/**
 * pId stays null until Room assigns it on insert.
 */
data class Progress(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "p_id")
    val pId: Int? = null,

    @ColumnInfo(name = "user_id")
    val userId: Int,

    @ColumnInfo(name = "material_id")
    val materialId: Int,

    @ColumnInfo(name = "playlist_position")
    val playlistPosition: Int,

    @ColumnInfo(name = "track_position")
    val trackPosition: Long
)
