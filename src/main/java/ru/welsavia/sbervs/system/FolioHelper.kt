/*
 * Opens books in FolioReader at the user's saved reading position and saves each new position as
 * the reader reports it. One reader instance is configured at construction with the default
 * config, the position listener and a close listener. openBook first cancels any earlier pending
 * open. It then looks up the user and that user's saved progress, and opens the book with the
 * restored position or, if either lookup fails, without one.
 */
package ru.welsavia.sbervs.system

import com.folioreader.Config
import com.folioreader.FolioReader
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.ReadLocatorListener

import io.reactivex.disposables.Disposable

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway

import timber.log.Timber

class FolioHelper(
    private val userGateway: UserGateway,
    private val progressGateway: ProgressGateway,
    private val feedbackGateway: FeedbackGateway
) {

    /**
     * The single pending user and progress lookup started by openBook, or null when none is
     * pending.
     */
    private var openBookDisposable: Disposable? = null

    /**
     * Each reported position is saved for the current user and the locator's book id. A failed
     * user lookup is only logged.
     */
    private val readLocatorListener = ReadLocatorListener { readLocator ->
        userGateway.getUser()
            .subscribe({ user ->
                progressGateway.saveBookProgress(
                    user.id,
                    readLocator.bookId,
                    readLocator.toJson()!!
                )
            }, { Timber.e(it) })
    }

    private val folio = FolioReader.get()
        .setConfig(DEFAULT_FOLIO_CONFIG, true)
        .setReadLocatorListener(readLocatorListener)
        .setOnClosedListener { feedbackGateway.increaseCounter() }

    fun openBook(file: String, bookId: Int) {
        // Cancelling first keeps a slow earlier lookup from opening a different book after this
        // call.
        cancel()

        openBookDisposable = userGateway.getUser()
            .flatMap { user -> progressGateway.getBookProgressForMaterial(user.id, "$bookId") }
            .subscribe(
                { progress ->
                    folio
                        .setReadLocator(ReadLocator.fromJson(progress))
                        .openBook(file, "$bookId")
                },
                {
                    // Any error in the user or progress lookup still opens the book, just without
                    // a restored position.
                    folio.openBook(file, "$bookId")
                }
            )
    }

    fun cancel() {
        openBookDisposable?.dispose()
        openBookDisposable = null
    }

    companion object {
        /**
         * Shared reader settings allow both scroll directions, start horizontal, hide text to
         * speech and use the app's accent color as the theme.
         */
        val DEFAULT_FOLIO_CONFIG = Config()
            .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
            .setDirection(Config.Direction.HORIZONTAL)
            .setShowTts(false)
            .setThemeColorRes(R.color.accent)
    }
}
