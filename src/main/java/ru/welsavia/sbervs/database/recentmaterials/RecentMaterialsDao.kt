package ru.welsavia.sbervs.database.recentmaterials

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface RecentMaterialsDao {
    /**
     * Room's Single fails with EmptyResultSetException when the user has no stored row.
     */
    @Query("SELECT * FROM recent_materials WHERE user_id = :userId")
    fun getUserRecentMaterials(userId: Int): Single<RecentMaterial>

    // userId is the primary key, so an existing row is replaced
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateRecentMaterials(recentMaterial: RecentMaterial): Completable
}
