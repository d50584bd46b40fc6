package ru.welsavia.sbervs.ui.audio

import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext.koinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.AppDriver
import ru.welsavia.sbervs.MediaHost
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.SpeedGateway
import ru.welsavia.sbervs.ui.book.BookScreen
import ru.welsavia.sbervs.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioPlayerTest {

    private fun AppDriver.sheet(): View = activity.findViewById(R.id.bottomSheetContainer)

    private fun AppDriver.sheetState() = BottomSheetBehavior.from(sheet()).state

    private fun <T : View> MediaHost.inSheet(id: Int): T = app.sheet().findViewById(id)

    private fun MediaHost.sheetTexts() = app.texts(app.sheet())

    private fun MediaHost.foreground() = shadowOf(playerService).lastForegroundNotification?.let { texts(it) }

    private fun MediaHost.icon(id: Int) = shadowOf(inSheet<ImageView>(id).drawable).createdFromResId

    private fun MediaHost.expand() {
        click(inSheet(R.id.bsTitleText))
        waitFor("the full player") { app.sheetState() == BottomSheetBehavior.STATE_EXPANDED }
    }

    @Test
    fun audioPlaysInTheSheetWithItsServiceAndNotificationUntilClosed() {
        val host = MediaHost.open(107)
        host.waitFor("the player and its notification") { "Подкаст: данные в банке" in host.sheetTexts() && host.foreground() != null }
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, host.app.sheetState())
        assertEquals(listOf("Подкаст: данные в банке"), host.foreground())
        assertEquals(listOf(listOf("Подкаст: данные в банке")), host.notifications())

        host.expand()
        host.waitFor("the track prepared") { host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        host.click(host.inSheet(R.id.playPauseButton))
        assertEquals(R.drawable.ic_pause_circle_filled_green_36dp, host.icon(R.id.playPauseButton))
        assertEquals("1.25", host.inSheet<TextView>(R.id.speedButton).also { host.click(it) }.text.toString())
        assertEquals(1.25f, koinContext.get<SpeedGateway>().getSpeed(SpeedGateway.PlayerType.AUDIO).blockingGet())
        // back while playing only lowers the sheet
        host.back()
        assertNotEquals(BottomSheetBehavior.STATE_EXPANDED, host.app.sheetState())
        assertFalse(shadowOf(host.playerService).isStoppedBySelf)

        host.click(host.inSheet(R.id.bsPlayPauseButton))
        assertEquals(R.drawable.ic_play_arrow_grey_36dp, host.icon(R.id.bsPlayPauseButton))
        host.expand()
        // back while paused closes the player
        host.back()
        host.waitFor("the sheet hidden") { host.app.sheetState() == BottomSheetBehavior.STATE_HIDDEN }
        assertTrue(shadowOf(host.playerService).isStoppedBySelf)
        assertEquals(emptyList<List<String>>(), host.notifications())
    }

    @Test
    fun choosingAChapterOfAnAudiobookSwitchesToIt() {
        val host = MediaHost.open(103)
        host.waitFor("the audiobook") { host.top() is BookScreen && host.app.shows("Слушать") }
        host.app.click(R.id.listenButton)
        host.waitFor("the first chapter") { "Тайм-менеджмент: полный курс (часть 1)" in host.sheetTexts() && host.foreground() != null }
        host.waitFor("the first chapter prepared") { host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        val chapters = host.inSheet<Toolbar>(R.id.toolbar).menu.getItem(0).subMenu!!
        assertEquals(listOf("Часть 1", "Часть 2"), (0 until chapters.size()).map { chapters.getItem(it).title.toString() })

        chapters.performIdentifierAction(1, 0)
        host.waitFor("the second chapter") { "Тайм-менеджмент: полный курс (часть 2)" in host.sheetTexts() }
        assertEquals(listOf(listOf("Тайм-менеджмент: полный курс (часть 2)", "Глеб Архангельский")), host.notifications())
    }

    @Test
    fun seekBarWaitsForThePreparedTrack() {
        val host = MediaHost.open(107)
        // the service is not handed its start yet, so the player is still preparing
        host.app.waitFor("the player preparing") { "Подкаст: данные в банке" in host.sheetTexts() }
        assertFalse(host.inSheet<SeekBar>(R.id.progressBar).isEnabled)

        host.waitFor("the player prepared") { host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        assertTrue(host.inSheet<SeekBar>(R.id.progressBar).max > 0)
    }

    @Test
    fun theNotificationBringsBackTheAudioWhenTheAppIsOpenedAgain() {
        val host = MediaHost.open(107)
        host.waitFor("the player and its notification") { host.foreground() != null }

        val again = AppDriver.launch(MainActivity.getExpandBottomSheetIntent(host.app.activity))
        again.waitFor("the player in the new window") { "Подкаст: данные в банке" in again.texts(again.sheet()) }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, again.sheetState())
    }
}
