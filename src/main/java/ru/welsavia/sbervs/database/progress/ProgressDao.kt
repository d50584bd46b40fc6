package ru.welsavia.sbervs.database.progress

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single

@Dao
interface ProgressDao {

    @Query("SELECT * FROM user_material_progress WHERE user_id = :userId and material_id = :materialId")
    fun getUserProgress(userId: Int, materialId: Int): Single<Progress>

    /**
     * A null pId inserts a new row; REPLACE overwrites a row with equal pId or with the same user
     * and material.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateProgress(progress: Progress)
}
