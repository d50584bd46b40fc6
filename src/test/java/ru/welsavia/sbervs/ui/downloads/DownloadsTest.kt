/*
 * Covers the download dialog reached from a material's toolbar menu: saving a video, the done
 * notice leading to Home, removing the file, a material with nothing to download, and a failed
 * save. downloads fires the menu_download item and returns the dialog, or null when the app
 * answered with a toast instead. row and saved read the first dialog row and whether its icon is
 * the done drawable. Saved videos are checked directly as files named by material id under the
 * external "42/videos" folder.
 */
package ru.welsavia.sbervs.ui.downloads

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import ru.welsavia.sbervs.MediaHost
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.main.PrimaryScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DownloadsTest {

    @After
    fun release() = MediaHost.release()

    /**
     * Counts only a showing dialog that contains a recyclerView, so no other dialog is taken for
     * the download list.
     */
    private fun downloadDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.recyclerView) != null }

    /** Asks the shown material [title] for its downloads from the toolbar: their dialog, if any. */
    private fun MediaHost.downloads(title: String): Dialog? {
        waitFor("the material") { top() !is PrimaryScreen && app.shows(title) }
        app.view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_download, 0)
        // Either a download dialog or a toast ends the wait; the caller tells them apart by the
        // return value.
        waitFor("the download dialog or its refusal") { downloadDialog() != null || ShadowToast.getLatestToast() != null }
        return downloadDialog()
    }

    private fun Dialog.row(): View = findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)

    /**
     * A row counts as saved only while its action icon was created from the download-done
     * drawable.
     */
    private fun Dialog.saved() = shadowOf(row().findViewById<ImageView>(R.id.actionImage).drawable).createdFromResId == R.drawable.ic_file_download_done_white_24dp

    private fun MediaHost.video(id: Int) = File(app.activity.getExternalFilesDir("42/videos"), "$id")

    @Test
    fun aVideoDownloadsFromItsDialogAndStaysOnHomeUntilRemoved() {
        val host = MediaHost.open(119)
        val dialog = host.downloads("Excel: сводные таблицы")!!
        // The dialog must offer a row whose text starts with "Видео (".
        assertTrue(host.app.texts(dialog.window!!.decorView).any { it.startsWith("Видео (") })
        assertFalse(dialog.saved())

        host.click(dialog.row())
        // Both the done icon and the notification must appear before the file is checked.
        host.waitFor("the download done") { dialog.saved() && host.notifications().isNotEmpty() }
        assertEquals(listOf(listOf("Excel: сводные таблицы", "Видео скачано")), host.notifications())
        assertTrue(host.video(119).exists())

        // the done notice leads to Home, which lists the saved video
        val notice: Notification = shadowOf(host.app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Delivering the notice's saved content intent to the running activity replays what a tap
        // on it would do.
        host.app.controller.newIntent(shadowOf(notice.contentIntent).savedIntent)
        // Page 0 of PrimaryScreen is Home, and its saved list must name the video.
        host.waitFor("Home with the saved video") {
            (host.top() as? PrimaryScreen)?.currentPage() == 0 &&
                "Excel: сводные таблицы" in host.allTexts(host.app.view<RecyclerView>(R.id.savedMaterialsRecyclerView))
        }

        host.open(119)
        val again = host.downloads("Excel: сводные таблицы")!!
        assertTrue(again.saved())
        // Tapping a saved row removes the download; the icon goes back to the plain one and the
        // file disappears.
        host.click(again.row())
        host.waitFor("the download removed") { !again.saved() }
        assertFalse(host.video(119).exists())
    }

    @Test
    fun aVideoThatIsNotAFileHasNothingToDownload() {
        val host = MediaHost.open(106)
        // Material 106 is a video without a file, so no dialog opens and the app shows the toast
        // below instead.
        assertNull(host.downloads("Agile за 10 минут"))
        assertEquals("Нет файлов для скачивания", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDownloadThatFailsIsReported() {
        val host = MediaHost.open(119)
        // Reports the root filesystem with 100 000 blocks and none free or available, so saving
        // the video cannot succeed.
        ShadowStatFs.registerStats("/", 100_000, 0, 0)
        val dialog = host.downloads("Excel: сводные таблицы")!!

        host.click(dialog.row())
        host.waitFor("the failure told") { ShadowToast.getTextOfLatestToast() == "Не удалось скачать файл" }
        assertFalse(dialog.saved())
        // A failed download posts no notification and leaves no file.
        assertEquals(emptyList<List<String>>(), host.notifications())
        assertFalse(host.video(119).exists())
    }
}
