package ru.welsavia.sbervs.database

import androidx.room.RoomDatabase

import ru.welsavia.sbervs.database.downloads.DownloadTasksDao
import ru.welsavia.sbervs.database.downloads.DownloadsDao
import ru.welsavia.sbervs.database.progress.ProgressDao
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao

/**
 * Room generates the implementation of this class and its DAO getters.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun progressDao(): ProgressDao
    abstract fun downloadsDao(): DownloadsDao
    abstract fun downloadTasksDao(): DownloadTasksDao
    abstract fun recentMaterialsDao(): RecentMaterialsDao

    companion object {
        const val DATABASE_NAME = "sbvs"
    }
}
