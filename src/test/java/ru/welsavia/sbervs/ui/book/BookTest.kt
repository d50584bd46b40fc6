/*
 * Checks the book screen's read and listen actions: PDF download and display, a damaged PDF, an
 * EPUB opened at a saved position, and audiobooks taking over the sheet player. Each test opens a
 * material through MediaHost and waits for BookScreen. It then taps buttons found in the top
 * screen's view. Results are read from the screen stack, shown texts, notifications, files under
 * the external "42/books" folder, or Koin gateways. MediaHost.release runs after every test.
 */
package ru.welsavia.sbervs.ui.book

import android.view.View
import com.folioreader.model.locators.ReadLocator
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext.koinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.MediaHost
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.ui.OpenAudioPlayer
import ru.welsavia.sbervs.ui.pdfviewer.PdfViewerScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookTest {

    @After
    fun release() = MediaHost.release()

    /**
     * Looks the button up in the top screen's own view; !! fails if that screen has no view yet.
     */
    private fun MediaHost.button(id: Int): View = top().view!!.findViewById(id)

    /**
     * Downloaded books are checked as files named by material id and extension, for example
     * 102.pdf, under the external "42/books" folder.
     */
    private fun MediaHost.book(file: String) = File(app.activity.getExternalFilesDir("42/books"), file)

    private fun MediaHost.sheetTexts() = app.texts(app.activity.findViewById(R.id.bottomSheetContainer))

    @Test
    fun readingAPdfBookDownloadsItAndShowsItsPages() {
        val host = MediaHost.open(102)
        host.waitFor("the book") { host.top() is BookScreen && host.app.shows("Основы управления проектами") }
        // a book without audio offers reading only
        assertTrue(host.button(R.id.readButton).isShown)
        // Material 102 has no audio, so the listen button must not be shown.
        assertFalse(host.button(R.id.listenButton).isShown)

        host.click(host.button(R.id.readButton))
        // The done notice may arrive after the pages, so the wait covers the viewer, the "PDF: 2"
        // text and a non-empty notification list together.
        host.waitFor("the PDF and the done notice") { host.top() is PdfViewerScreen && host.app.shows("PDF: 2") && host.notifications().isNotEmpty() }
        assertTrue(host.app.shows("Основы управления проектами"))
        assertTrue(host.book("102.pdf").exists())
        // Exactly one notification, with the book title and the "Книга скачана" line.
        assertEquals(listOf(listOf("Основы управления проектами", "Книга скачана")), host.notifications())
    }

    @Test
    fun aDamagedPdfShowsAnErrorInsteadOfTheLoader() {
        val host = MediaHost.open(102)
        host.waitFor("the book") { host.top() is BookScreen && host.app.shows("Основы управления проектами") }
        host.click(host.button(R.id.readButton))
        host.waitFor("the PDF") { host.top() is PdfViewerScreen && host.app.shows("PDF: 2") }
        // Overwrites the downloaded file with bytes that are not a PDF. The next read must then
        // show the service error instead of pages.
        host.book("102.pdf").writeText("damaged")
        host.back()
        host.waitFor("the book again") { host.top() is BookScreen }

        host.click(host.button(R.id.readButton))
        val error = host.app.activity.getString(R.string.error_service_not_available)
        host.waitFor("the error") { host.top() is PdfViewerScreen && host.app.shows(error) }
        assertFalse(host.app.shows("PDF: 2"))
    }

    @Test
    fun readingAnEpubOpensTheReaderAtTheSavedPositionAndKeepsTheNewOne() {
        val host = MediaHost.open(101)
        val progress = koinContext.get<ProgressGateway>()
        // Saves a locator at chapter2 with created set to 1 for user 42 before the book opens, so
        // the reader has a position to restore.
        progress.saveBookProgress(42, "101", ReadLocator("101", "OEBPS/chapter2.xhtml", 1).toJson()!!)
        host.waitFor("the book") { host.top() is BookScreen && host.app.shows("Большие данные") }

        host.click(host.button(R.id.readButton))
        // the book has both files: the EPUB is the one fetched and read
        host.waitFor("the reader's position") { ReadLocator.fromJson(progress.getBookProgressForMaterial(42, "101").blockingGet())!!.created != 1L }
        // The new locator is still at chapter2, so the reader opened at the saved position rather
        // than at the start.
        assertEquals("OEBPS/chapter2.xhtml", ReadLocator.fromJson(progress.getBookProgressForMaterial(42, "101").blockingGet())!!.href)
        assertTrue(host.book("101.epub").exists())
        // Material 101 has both files, but only the EPUB may be downloaded.
        assertFalse(host.book("101.pdf").exists())
        // Reading an EPUB leaves BookScreen as the top screen.
        assertTrue(host.top() is BookScreen)
    }

    @Test
    fun listeningToAnAudiobookTakesOverThePlayerInTheSheet() {
        val host = MediaHost.open(107)
        host.waitFor("the audio in the sheet") { "Подкаст: данные в банке" in host.sheetTexts() }

        // Opens the audiobook while the podcast is still in the sheet; the listen tap must replace
        // it.
        host.open(103)
        host.waitFor("the audiobook") { host.top() is BookScreen && host.app.shows("Тайм-менеджмент: полный курс") }
        assertTrue(host.button(R.id.readButton).isShown)
        host.click(host.button(R.id.listenButton))
        host.waitFor("the audiobook in the sheet") { "Тайм-менеджмент: полный курс (часть 1)" in host.sheetTexts() }
        // The podcast title must be gone from the sheet, not shown next to the chapter.
        assertFalse("Подкаст: данные в банке" in host.sheetTexts())
    }

    @Test
    fun oneListenTapOpensThePlayerOnceAfterTheAudiobookIsRefreshed() {
        val host = MediaHost.open(103)
        host.waitFor("the audiobook") { host.top() is BookScreen && host.app.shows("Тайм-менеджмент: полный курс") }
        host.back()
        // Opened again, the book comes from the cache first and then fresh from the server.
        val cached = koinContext.get<MaterialsGateway>().getMaterial(103)
        host.open(103)
        // A read of the material value that throws counts as nothing shown yet.
        fun shown() = (host.top() as? BookScreen)?.presentationModel?.material?.let { runCatching { it.value }.getOrNull() }
        // The screen must be showing a different instance than the one read earlier, which marks
        // the refreshed copy.
        host.waitFor("the refreshed audiobook") { shown().let { it != null && it !== cached } }
        // The navigation subscription starts before the tap and keeps only OpenAudioPlayer
        // messages, so every player opening is counted.
        val opened = (host.top() as BookScreen).presentationModel.navigationMessages.observable.filter { it is OpenAudioPlayer }.test()
        host.click(host.button(R.id.listenButton))
        host.waitFor("the audiobook in the sheet") { "Тайм-менеджмент: полный курс (часть 1)" in host.sheetTexts() }
        // One tap after the refresh must open the player exactly once.
        assertEquals(1, opened.valueCount())
    }
}
