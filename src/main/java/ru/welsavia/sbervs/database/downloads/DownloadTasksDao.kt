/*
 * Writes download task rows, and REPLACE overwrites a task whose key already exists.
 */
package ru.welsavia.sbervs.database.downloads

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
abstract class DownloadTasksDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrUpdateDownloadTask(downloadTask: DownloadTask)
}
