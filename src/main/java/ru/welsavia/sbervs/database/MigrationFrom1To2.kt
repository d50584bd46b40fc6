/*
 * Room migration from schema 1 to 2 that ties stored data to the signed-in user. migrate first
 * rebuilds the progress table with a user_id column and stamps every old row with the current
 * user's id. It then creates the recent_materials table and moves a JSON set of materials out of
 * SharedPreferences into it. Each step runs in its own transaction. The user is read with
 * blockingGet, so the migration thread waits until UserGateway returns one.
 */
package ru.welsavia.sbervs.database

import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.gateway.UserGateway

class MigrationFrom1To2(
    private val userGateway: UserGateway,
    private val preferences: SharedPreferences,
    moshi: Moshi,
) : Migration(1, 2) {

    /**
     * Moshi type for a set of Material, used to parse the JSON kept in preferences and to write it
     * back out.
     */
    private val materialsSetData =
        Types.newParameterizedType(MutableSet::class.java, Material::class.java)

    private val adapter: JsonAdapter<LinkedHashSet<Material>> = moshi.adapter<LinkedHashSet<Material>>(materialsSetData)

    override fun migrate(database: SupportSQLiteDatabase) {
        migrateProgress(database)

        migrateRecentMaterials(database)
    }

    private fun migrateProgress(database: SupportSQLiteDatabase) {
        // A single user is read once and applied to all copied rows, because the old table had no
        // user column.
        userGateway.getUser().blockingGet().let { user ->
            database.beginTransaction()

            // If any statement fails, endTransaction runs without setTransactionSuccessful, so the
            // rename, create and copy are rolled back together.
            try {
                /**
                 * Rename the old table and create a new one with the required user_id column
                 */
                database.execSQL("ALTER TABLE `progress` RENAME TO `progress_temp`")

                database.execSQL(
                    "CREATE TABLE `progress` (`pId` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` INTEGER NOT NULL, `material_id` INTEGER NOT NULL, `playlist_position` INTEGER NOT NULL, `track_position` INTEGER NOT NULL)"
                )

                // This unique index allows at most one progress row per user and material.
                database.execSQL(
                    "CREATE UNIQUE INDEX user_material_index ON progress(user_id, material_id)"
                )

                /**
                 * Copy data from old table to new one
                 */

                database.execSQL(
                    "INSERT INTO `progress`(`user_id`, `material_id`, `playlist_position`, `track_position`)SELECT ${user.id}, `materialId`, `playlist_position`, `track_position` FROM `progress_temp`"
                )

                /**
                 * Drop the old table
                 */
                database.execSQL("DROP TABLE `progress_temp`")

                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * Creates recent_materials even when there is nothing to move.
     */
    private fun migrateRecentMaterials(database: SupportSQLiteDatabase) {
        database.beginTransaction()

        try {
            database.execSQL(
                "CREATE TABLE `recent_materials` (`userId` INTEGER PRIMARY KEY NOT NULL, `materials_json` TEXT NOT NULL)"
            )

            val materialsJson = preferences.getString(KEY_MATERIALS, null)

            // A missing preference gives null and so an empty set, which skips the insert, the
            // user lookup and the preference removal.
            val materials = materialsJson?.let { adapter.fromJson(it) } ?: linkedSetOf()

            if (materials.isNotEmpty()) {
                // For example, a stored set of three materials becomes one row keyed by the user's
                // id, holding the same three materials re-encoded as JSON.
                userGateway.getUser().blockingGet().let { user ->
                    database.execSQL(
                        "INSERT INTO `recent_materials` VALUES(?, ?)",
                        arrayOf<Any?>(user.id, adapter.toJson(materials))
                    )

                    preferences.edit {
                        remove(KEY_MATERIALS)
                    }
                }
            }

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        private const val KEY_MATERIALS = "key_materials"
    }
}
