package ru.welsavia.sbervs.gateway

import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.database.progress.Progress
import ru.welsavia.sbervs.database.progress.ProgressDao
import ru.welsavia.sbervs.domain.progress.Position

/**
 * Audio and video positions live in the progress table; book reading locators live in the
 * preferences, one key per user and book.
 */
class ProgressGateway(
    private val progressDao: ProgressDao,
    private val preferences: SharedPreferences
) {

    /**
     * Fails when no position was saved for this user and material.
     */
    fun getAudioProgressForMaterial(userId: Int, materialId: Int): Single<Position> =
        progressDao.getUserProgress(userId, materialId)
            .subscribeOn(Schedulers.io())
            .map { Position(it.playlistPosition, it.trackPosition) }

    fun saveAudioProgress(userId: Int, materialId: Int, position: Position): Completable =
        Completable.fromAction {
            progressDao.insertOrUpdateProgress(
                Progress(
                    userId = userId,
                    materialId = materialId,
                    playlistPosition = position.playlistPosition,
                    trackPosition = position.positionInMillis
                )
            )
        }.subscribeOn(Schedulers.io())

    /**
     * Fails with NoSuchElementException when the book was never opened by this user.
     */
    fun getBookProgressForMaterial(userId: Int, bookId: String): Single<String> =
        Single.fromCallable { preferences.getString(bookKey(userId, bookId), null) ?: throw NoSuchElementException() }

    fun saveBookProgress(userId: Int, bookId: String, json: String) {
        preferences.edit().putString(bookKey(userId, bookId), json).apply()
    }

    private fun bookKey(userId: Int, bookId: String) = "book_progress_${userId}_$bookId"
}
