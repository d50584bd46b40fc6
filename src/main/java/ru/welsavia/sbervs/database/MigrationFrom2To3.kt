/*
 * Room migration from schema 2 to 3 that only adds the downloads and download_tasks tables in one
 * transaction and copies no data.
 */
package ru.welsavia.sbervs.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class MigrationFrom2To3() : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.beginTransaction()

        try {
            database.execSQL(
                "CREATE TABLE `downloads` (`sId` INTEGER PRIMARY KEY AUTOINCREMENT,`user_id` INTEGER NOT NULL,`material_id` INTEGER NOT NULL,`material_type` INTEGER NOT NULL,`download_state` INTEGER NOT NULL,`total_bytes` INTEGER NOT NULL,`material_json` TEXT NOT NULL)"
            )

            // The unique index allows one download row per user, material and material type.
            database.execSQL(
                "CREATE UNIQUE INDEX index_downloads_user_id_material_id_material_type ON downloads(user_id, material_id, material_type)"
            )

            // Each task refers to a downloads row by sId, and the cascade rule deletes a
            // download's tasks when that download is deleted.
            database.execSQL(
                "CREATE TABLE `download_tasks` (`dId` INTEGER PRIMARY KEY AUTOINCREMENT,`download_id` INTEGER NOT NULL,`file_downloader_task_id` INTEGER NOT NULL,`url` TEXT NOT NULL,`path` TEXT NOT NULL,FOREIGN KEY(download_id) REFERENCES downloads(sId) ON DELETE CASCADE)"
            )

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
