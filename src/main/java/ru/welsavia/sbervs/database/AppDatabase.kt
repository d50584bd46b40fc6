/*
 * Declares the Room database as an abstract class with one DAO getter each for progress,
 * downloads, download tasks and recent materials. The database file is opened under the name held
 * in DATABASE_NAME.
 */
package ru.welsavia.sbervs.database

import androidx.room.RoomDatabase

import ru.welsavia.sbervs.database.downloads.DownloadTasksDao
import ru.welsavia.sbervs.database.downloads.DownloadsDao
import ru.welsavia.sbervs.database.progress.ProgressDao
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao

/**
 * AppDatabase_Impl implements this class and its DAO getters; Room.databaseBuilder loads it by name.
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
