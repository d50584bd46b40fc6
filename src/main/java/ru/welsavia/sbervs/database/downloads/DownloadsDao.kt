/*
 * Reads and writes Download rows by user, material and type, and attaches their tasks; tasks are
 * written through a DownloadTasksDao the caller passes in.
 */
package ru.welsavia.sbervs.database.downloads

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Single
import ru.welsavia.sbervs.domain.material.MaterialSourceType

@Dao
abstract class DownloadsDao {

    /**
     * The returned Long is the row id of the written row, which tasks use as their downloadId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrUpdateDownload(download: Download): Long

    /**
     * Inserts the tasks one by one, outside any transaction, so a failure part way leaves the
     * earlier tasks stored.
     */
    fun insertTasksForDownload(
        tasks: List<DownloadTask>,
        downloadTasksDao: DownloadTasksDao
    ) {
        tasks.forEach(downloadTasksDao::insertOrUpdateDownloadTask)
    }

    @Transaction
    @Query(
        "SELECT * " +
                "FROM downloading " +
                "WHERE user_id = :userId AND material_id = :materialId AND material_type = :materialSourceType"
    )
    abstract fun getDownloadWithTasks(
        userId: Int,
        materialId: Int,
        materialSourceType: MaterialSourceType
    ): Single<DownloadWithTasks>

    @Query(
        "SELECT * " +
                "FROM downloading " +
                "WHERE user_id = :userId AND download_state = 3 " +
                "ORDER BY user_id, material_id, material_type ASC "
    )
    abstract fun getFinishedDownloads(userId: Int): Single<List<Download>>

    /**
     * Matches on user and material only, so the row for every type of that material gets the new
     * JSON.
     */
    @Query("UPDATE downloading SET material_json = :materialJson WHERE user_id = :userId AND material_id = :materialId")
    abstract fun updateDownloadedMaterial(userId: Int, materialId: Int, materialJson: String)

    @Query("DELETE FROM downloading WHERE user_id = :userId AND material_id = :materialId AND material_type = :materialSourceType")
    abstract fun deleteDownload(
        userId: Int,
        materialId: Int,
        materialSourceType: MaterialSourceType
    )

    /**
     * Keeps only DOWNLOADED rows (state 3) and removes NOT_DOWNLOADED and IN_PROGRESS ones.
     */
    @Query("DELETE FROM downloading WHERE user_id = :userId AND download_state != 3; ")
    abstract fun deleteAllActiveDownloads(userId: Int)
}
