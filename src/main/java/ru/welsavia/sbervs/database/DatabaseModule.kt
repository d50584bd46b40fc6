/*
 * Registers a Koin module that builds a Room database with two migrations and exposes its four
 * DAOs for injection. Each DAO provider obtains the database from the container, and the database
 * provider in turn pulls the Android context and both migration objects from it.
 */
package ru.welsavia.sbervs.database

import androidx.room.Room
import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context
import ru.welsavia.sbervs.database.downloads.DownloadTasksDao
import ru.welsavia.sbervs.database.downloads.DownloadsDao
import ru.welsavia.sbervs.database.progress.ProgressDao
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao

class DatabaseModule : AndroidModule() {
    override fun context(): Context = applicationContext {
        // The three get() calls are resolved by parameter type: Android context,
        // MigrationFrom1To2, then MigrationFrom2To3.
        provide { createDatabase(get(), get(), get()) }
        provide { createProgressDao(get()) }
        provide { createRecentMaterialsDao(get()) }
        provide { createDownloadsDao(get()) }
        provide { createDownloadTasksDao(get()) }

        // The second argument is looked up by the name "recent_prefs", so a component under that
        // name must be registered elsewhere in the container.
        provide { MigrationFrom1To2(get(), get("recent_prefs"), get()) }
        provide { MigrationFrom2To3() }
    }

    private fun createDatabase(
        context: android.content.Context,
        migrationFrom1To2: MigrationFrom1To2,
        migrationFrom2To3: MigrationFrom2To3
    ): AppDatabase {
        // Room can chain the 1→2 and 2→3 migrations, so a version-1 database is upgraded through
        // both steps in turn.
        return Room.databaseBuilder(context, AppDatabase::class.java, AppDatabase.DATABASE_NAME)
            .addMigrations(migrationFrom1To2, migrationFrom2To3)
            .build()
    }

    private fun createProgressDao(appDatabase: AppDatabase): ProgressDao = appDatabase.progressDao()
    private fun createRecentMaterialsDao(appDatabase: AppDatabase): RecentMaterialsDao = appDatabase.recentMaterialsDao()
    private fun createDownloadsDao(appDatabase: AppDatabase): DownloadsDao = appDatabase.downloadsDao()
    private fun createDownloadTasksDao(appDatabase: AppDatabase): DownloadTasksDao = appDatabase.downloadTasksDao()
}
