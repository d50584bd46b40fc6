/*
 * Room entity holding one user's saved playback point in one material: the playlist position and
 * the position within the track.
 */
package ru.welsavia.sbervs.database.progress

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index permits at most one row for each user and material pair.
 */
@Entity(
    tableName = "progress",
    indices = [Index(value = ["user_id", "material_id"], name = "user_material_index", unique = true)]
)
data class Progress(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "pId")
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
