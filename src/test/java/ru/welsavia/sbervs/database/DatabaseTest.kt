/*
 * Exercises the app's Room database through the gateways, interactors and DAOs resolved from Koin:
 * saved playback positions, the recent materials list, download rows with their tasks, and
 * migrations from database files written as versions 1 and 2. Results of RxJava sources are waited
 * for with await, which keeps idling the main looper so work posted there can finish. Blocking DAO
 * calls and raw queries go through io on the IO scheduler. Most tests sign in first, because rows
 * are stored per user, and the signed-in user here is 42. The migration tests write an old
 * database file before anything opens it, so the app's first access runs the migration.
 */
package ru.welsavia.sbervs.database

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.AppDriver
import ru.welsavia.sbervs.AppModule
import ru.welsavia.sbervs.database.downloads.Download
import ru.welsavia.sbervs.database.downloads.DownloadTask
import ru.welsavia.sbervs.database.downloads.DownloadTasksDao
import ru.welsavia.sbervs.database.downloads.DownloadsDao
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.domain.progress.GetAudioWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.GetVideoWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.Position
import ru.welsavia.sbervs.domain.progress.SaveAudioProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway
import ru.welsavia.sbervs.gateway.VideoGateway
import ru.welsavia.sbervs.player.ExoPlayer

/** The app's local database (progress, recent materials, downloads) through the gateways that use it, and its migrations. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DatabaseTest {

    /**
     * Resolves by type, or by [name] for named beans such as player_video.
     */
    private inline fun <reified T : Any> bean(name: String = ""): T = StandAloneContext.koinContext.get(name)

    /** The result of this Single, running the main looper meanwhile as the app's main thread would. */
    private fun <T : Any> Single<T>.await(): T {
        // A Result records success and failure alike; null means still waiting.
        val result = AtomicReference<Result<T>>()
        // Subscribed on the calling thread. The loop below must idle the main looper, since any
        // step observed on the main thread would otherwise never run.
        val disposable = subscribe({ result.set(Result.success(it)) }, { result.set(Result.failure(it)) })
        // After 20 seconds the subscription is disposed and check throws with the message Timed
        // out.
        val end = System.currentTimeMillis() + 20_000
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { disposable.dispose(); "Timed out" }
            // The short sleep lets background threads progress between idles.
            Thread.sleep(10)
        }
        // Returns the value, or rethrows the error the Single failed with.
        return result.get().getOrThrow()
    }

    /**
     * Completes as Unit, so a Completable reuses the Single wait.
     */
    private fun Completable.await() = toSingleDefault(Unit).await()

    /** Blocking DAO calls are not allowed on the main thread. */
    private fun <T : Any> io(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).await()

    /**
     * Reads every row of a raw query as strings, column by column, with SQL NULL read as null. It
     * runs through io like the other blocking database work.
     */
    private fun rows(sql: String): List<List<String?>> = io {
        bean<AppDatabase>().openHelper.readableDatabase.query(sql).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }
    }

    /** Signed in, with the user loaded (as the app's first screens load it). */
    private fun signIn() {
        AppDriver.signIn()
        bean<UserGateway>().getUser().await()
    }

    /**
     * A fixed article with only its id and title varying, so two calls with one id serialise to
     * the same JSON.
     */
    private fun article(id: Int) = MaterialArticle(id, "Статья $id", "<p>текст</p>", null, 4.5f, 3L, "Школа данных", 10L, null, "http://localhost/materials/$id/view")

    /**
     * Ids of the recent list in stored order. [count] keeps the most recent ones: with 20 entries,
     * recentIds(4) gives the last four.
     */
    private fun recentIds(count: Int? = null) = bean<GetRecentMaterialsInteractor>().execute(count).firstOrError().await().map { it.id }

    @Test
    fun positionsAreSavedAndReadBackPerUserAndMaterial() {
        signIn()
        recentIds() // the home screen reads the recent list first
        // Fetches materials 107, 114 and 104 before their positions are saved or read.
        listOf(107, 114, 104).forEach { bean<GetMaterialWithRefreshingInteractor>().execute(it).firstOrError().await() }

        val save = bean<SaveAudioProgressInteractor>()
        // Two saves for one material; the second replaces the first, so 90 500 ms is read back.
        save.execute(107, Position(0, 61_000)).await()
        save.execute(107, Position(0, 90_500)).await()
        val audio = bean<GetAudioWithProgressInteractor>()
        assertEquals(Position(0, 90_500), audio.execute(107).await().second)
        // never played: from the start
        assertEquals(Position(0, 0), audio.execute(114).await().second)
        // the row belongs to user 42 only
        assertTrue(runCatching { bean<ProgressGateway>().getAudioProgressForMaterial(43, 107).await() }.isFailure)

        // the video screen saves where its player stands (any playable file gives the player a position)
        val player = bean<ExoPlayer>("player_video")
        val video = bean<VideoGateway>()
        video.prepare(Uri.parse("${AppDriver.server.url}media/audio-5007.mp3"))
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for a positive duration; runCatching counts a throwing duration
        // getter as not ready yet.
        while (runCatching { player.duration }.getOrDefault(0L) <= 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        // Moves the position past zero, so the saved value differs from a fresh start.
        video.fastForward(700)
        val at = video.getPosition()
        assertTrue(at.positionInMillis > 0)
        // The interactor reads the position from the player itself, so it is given only the
        // material id.
        bean<SaveVideoProgressInteractor>().execute(104).await()
        assertEquals(at, bean<GetVideoWithProgressInteractor>().execute(104).await().second)
        // Exactly two rows, both user 42's: 104 from the video save and 107 from the two audio
        // saves, so the second audio save updated its row rather than adding one.
        assertEquals(listOf(listOf("42", "104"), listOf("42", "107")), rows("SELECT user_id, material_id FROM progress ORDER BY material_id"))
    }

    @Test
    fun recentMaterialsKeepTheLastTwentyInOpeningOrderAndReloadFromTheDatabase() {
        signIn()
        assertEquals(emptyList<Int>(), recentIds())
        val add = bean<AddRecentMaterialInteractor>()
        (1001..1022).forEach { add.execute(article(it)).await() }
        add.execute(article(1005)).await() // opened again: moves to the end
        // An audio book from the server, so the reloaded list has to rebuild a second material
        // type.
        val book = bean<MaterialsGateway>().getMaterialSource(103).firstOrError().await()
        add.execute(book).await()

        // Worked through: after 22 adds the list is 1003..1022. Reopening 1005 moves it to the
        // end, and adding 103 makes 21 entries, so 1003 is dropped. That leaves 1004..1022 without
        // 1005 (18 ids), then 1005, then 103: 20 in all.
        val expected = (1004..1022).filter { it != 1005 } + 1005 + 103
        assertEquals(expected, recentIds())
        assertEquals(listOf(1021, 1022, 1005, 103), recentIds(4))

        // the JSON in the database gives back the same materials, each of its own type
        val gateway = bean<MaterialsGateway>()
        // Clears the in-memory copy, so the next read comes from the JSON stored in the database.
        gateway.clearCache()
        val reloaded = bean<GetRecentMaterialsInteractor>().execute().firstOrError().await()
        assertEquals(expected, reloaded.map { it.id })
        val audioBook = reloaded.last() as MaterialAudioBook
        assertEquals((book as MaterialAudioBook).chaptersUrls, audioBook.chaptersUrls)
        assertEquals(gateway.materialToJson(book), gateway.materialToJson(audioBook))
        assertEquals(gateway.materialToJson(article(1005)), gateway.materialToJson(reloaded.elementAt(reloaded.size - 2)))
        // The whole list is one row holding JSON, not a row per material.
        assertEquals(1, rows("SELECT COUNT(*) FROM recent_materials").single().single()!!.toInt())
    }

    @Test
    fun aNullMaterialIsReadAndWrittenAsNull() {
        // Moshi's adapter for Material must map JSON null to null and back.
        val adapter = bean<Moshi>().adapter(Material::class.java)
        assertNull(adapter.fromJson("null"))
        assertEquals("null", adapter.toJson(null))
    }

    @Test
    fun downloadRowsAreReplacedPerMaterialAndTheirTasksGoWithThem() {
        signIn()
        val dao = bean<DownloadsDao>()
        val materials = bean<MaterialsGateway>()
        val book = materials.getMaterialSource(101).firstOrError().await()
        val json = materials.materialToJson(book)
        io {
            // Two inserts for the same user, material and type; the second replaces the first and
            // returns the id the task is attached to.
            dao.insertOrUpdateDownload(Download(null, 42, 101, MaterialSourceType.BOOK, DownloadState.IN_PROGRESS, 300, json))
            val id = dao.insertOrUpdateDownload(Download(null, 42, 101, MaterialSourceType.BOOK, DownloadState.DOWNLOADED, 300, json))
            dao.insertTasksForDownload(listOf(DownloadTask(null, id, 7, "${AppDriver.server.url}media/book-5001.epub", "/books/101.epub")), bean<DownloadTasksDao>())
            // Another material for user 42 and one for user 43, both still in progress, to show
            // which rows the deletion below removes.
            dao.insertOrUpdateDownload(Download(null, 42, 102, MaterialSourceType.BOOK, DownloadState.IN_PROGRESS, 50, json))
            dao.insertOrUpdateDownload(Download(null, 43, 103, MaterialSourceType.AUDIO, DownloadState.IN_PROGRESS, 50, json))
        }

        val downloads = bean<DownloadsGateway>()
        val saved = downloads.getCachedMaterialSourceDownload(101, MaterialSourceType.BOOK).await()
        assertEquals(DownloadState.DOWNLOADED, saved.downloadState)
        assertEquals(listOf("/books/101.epub"), saved.tasks.map { it.path })
        // Only the finished download counts as a downloaded material.
        assertEquals(listOf(101), downloads.getDownloadedMaterials().firstOrError().await().map { it.id })

        // Removes user 42's in-progress rows only: 42's finished 101 and 43's row stay.
        io { dao.deleteAllActiveDownloads(42) }
        assertEquals(listOf(listOf("42", "101"), listOf("43", "103")), rows("SELECT user_id, material_id FROM downloads ORDER BY user_id"))
        // Deleting the download removes its task too, leaving download_tasks empty.
        io { dao.deleteDownload(42, 101, MaterialSourceType.BOOK) }
        assertEquals(emptyList<Any>(), rows("SELECT * FROM download_tasks"))
    }

    @Test
    fun aFinishedDownloadWhoseSizeWasNotFoundStaysDownloaded() {
        signIn()
        recentIds() // the home screen reads the recent list first
        val materials = bean<MaterialsGateway>()
        val book = bean<GetMaterialWithRefreshingInteractor>().execute(101).firstOrError().await()
        io {
            // the size request had failed, so the download was saved with size 0
            val dao = bean<DownloadsDao>()
            val id = dao.insertOrUpdateDownload(Download(null, 42, 101, MaterialSourceType.BOOK, DownloadState.DOWNLOADED, 0, materials.materialToJson(book)))
            dao.insertTasksForDownload(listOf(DownloadTask(null, id, 7, "${AppDriver.server.url}media/book-5001.epub", "/books/101.epub")), bean<DownloadTasksDao>())
        }

        // Read back through the gateway, the state stays DOWNLOADED despite the zero size, and the
        // task path is kept.
        val download = bean<DownloadsGateway>().getMaterialSourceDownload(101, MaterialSourceType.BOOK).await()
        assertEquals(DownloadState.DOWNLOADED, download.downloadState)
        assertEquals(listOf("/books/101.epub"), download.tasks.map { it.path })
    }

    /** Writes the database file an older app version left, before the app first opens it. */
    private fun oldDatabase(version: Int, fill: (SQLiteDatabase) -> Unit) {
        // The path where the app keeps its database; parent folders are made because nothing has
        // created them yet in this test.
        val file = RuntimeEnvironment.getApplication().getDatabasePath(AppDatabase.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            db.execSQL("INSERT INTO room_master_table VALUES(42, 'v$version')")
            fill(db)
            db.version = version
        }
    }

    /**
     * Serialises as a Set of Material with Moshi, the shape the recent lists are stored in;
     * linkedSetOf keeps the given order.
     */
    private fun materialsJson(vararg materials: Material): String =
        bean<Moshi>().adapter<Set<Material>>(Types.newParameterizedType(Set::class.java, Material::class.java)).toJson(linkedSetOf(*materials))

    private fun assertVersion3Works() {
        // the tables version 2 lacked are there
        assertEquals(emptyList<Material>(), bean<DownloadsGateway>().getDownloadedMaterials().firstOrError().await())
        // The file's user version has been raised to 3.
        assertEquals(3, io { bean<AppDatabase>().openHelper.readableDatabase.version })
    }

    @Test
    fun version1ProgressAndRecentPreferencesMoveIntoVersion3Tables() {
        signIn()
        // Version 1 kept the recent list in preferences, so the migration must carry it into the
        // table and remove the key.
        val recentPrefs = RuntimeEnvironment.getApplication().getSharedPreferences(AppModule.PREFS_RECENT, 0)
        recentPrefs.edit().putString("key_materials", materialsJson(article(108), article(115))).commit()
        oldDatabase(1) { db ->
            db.execSQL("CREATE TABLE progress (materialId INTEGER PRIMARY KEY NOT NULL, playlist_position INTEGER NOT NULL, track_position INTEGER NOT NULL)")
            // Version 1 progress rows have no user column; after migration they are read back
            // under user 42, the signed-in user.
            db.execSQL("INSERT INTO progress VALUES (107, 0, 61000), (103, 1, 5000)")
        }

        // work left running after migrate() returns fails on a background thread, which ends the app
        val crashes = Collections.synchronizedList(ArrayList<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread instead of letting them end the run; the
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // This first read opens the database, which runs the migration.
            assertEquals(listOf(108, 115), recentIds())
            assertNull(recentPrefs.getString("key_materials", null))
            val progress = bean<ProgressGateway>()
            assertEquals(Position(1, 5000), progress.getAudioProgressForMaterial(42, 103).await())
            assertEquals(Position(0, 61000), progress.getAudioProgressForMaterial(42, 107).await())
            assertVersion3Works()
            // Gives work still running after the migration time to fail before crashes is checked.
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), crashes.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun version2RowsStayWhenDownloadsTablesAreAdded() {
        signIn()
        val json = materialsJson(article(1), article(2))
        oldDatabase(2) { db ->
            db.execSQL("CREATE TABLE `progress` (`pId` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` INTEGER NOT NULL, `material_id` INTEGER NOT NULL, `playlist_position` INTEGER NOT NULL, `track_position` INTEGER NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX user_material_index ON progress(user_id, material_id)")
            db.execSQL("CREATE TABLE `recent_materials` (`userId` INTEGER PRIMARY KEY NOT NULL, `materials_json` TEXT NOT NULL)")
            db.execSQL("INSERT INTO progress (user_id, material_id, playlist_position, track_position) VALUES (42, 103, 1, 5000)")
            // The JSON goes in as a bound argument, so its quotes never enter the SQL text.
            db.execSQL("INSERT INTO recent_materials VALUES (42, ?)", arrayOf(json))
        }

        // Version 2 rows read back unchanged once the migration to 3 has added the download
        // tables.
        assertEquals(listOf(1, 2), recentIds())
        assertEquals(Position(1, 5000), bean<ProgressGateway>().getAudioProgressForMaterial(42, 103).await())
        assertVersion3Works()
    }
}
