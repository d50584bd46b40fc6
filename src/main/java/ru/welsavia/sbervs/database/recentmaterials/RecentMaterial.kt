/*
 * Room entity keeping one row per user, keyed by userId, with the recent materials held in one
 * string.
 */
package ru.welsavia.sbervs.database.recentmaterials

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recent_materials")
data class RecentMaterial(
    @PrimaryKey
    @ColumnInfo(name = "userId")
    val userId: Int,

    @ColumnInfo(name = "materials_json")
    val materialsJson: String

)
