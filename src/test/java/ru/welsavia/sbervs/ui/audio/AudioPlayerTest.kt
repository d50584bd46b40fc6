/*
 * Exercises the audio player shown in the main activity's bottom sheet, together with its player
 * service and notification, through MediaHost, which opens materials and exposes the app, the
 * service and the notifications. The sheet helpers look views up inside bottomSheetContainer and
 * read the state of its BottomSheetBehavior. foreground reads the service's last foreground
 * notification through the Robolectric shadow, so it stays null until the service has gone
 * foreground. Most tests wait until the seek bar is enabled, which marks a prepared track, before
 * pressing play. They then tell play from pause by the drawable resource id of the button. Several
 * tests call Koin gateways directly to stand in for requests the player itself makes.
 */
package ru.welsavia.sbervs.ui.audio

import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast
import ru.welsavia.sbervs.AppDriver
import ru.welsavia.sbervs.MediaHost
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.gateway.SpeedGateway
import ru.welsavia.sbervs.ui.book.BookScreen
import ru.welsavia.sbervs.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioPlayerTest {

    /**
     * Every sheet helper goes through this container, so views with the same id elsewhere in the
     * activity are never matched.
     */
    private fun AppDriver.sheet(): View = activity.findViewById(R.id.bottomSheetContainer)

    /**
     * The state read here is, for example, STATE_HIDDEN once the player has been closed and
     * STATE_EXPANDED for the full player.
     */
    private fun AppDriver.sheetState() = BottomSheetBehavior.from(sheet()).state

    private fun <T : View> MediaHost.inSheet(id: Int): T = app.sheet().findViewById(id)

    private fun MediaHost.sheetTexts() = app.texts(app.sheet())

    /**
     * Null until the service calls startForeground; otherwise it holds the texts of the last
     * notification it was started with.
     */
    private fun MediaHost.foreground() = shadowOf(playerService).lastForegroundNotification?.let { texts(it) }

    /**
     * The play/pause buttons keep the same view but swap drawables, so the state is read from the
     * resource the current drawable was created from.
     */
    private fun MediaHost.icon(id: Int) = shadowOf(inSheet<ImageView>(id).drawable).createdFromResId

    /**
     * Tapping the title in the collapsed sheet opens the full player; the wait holds until the
     * behavior reports STATE_EXPANDED, so later lookups find the expanded controls.
     */
    private fun MediaHost.expand() {
        click(inSheet(R.id.bsTitleText))
        waitFor("the full player") { app.sheetState() == BottomSheetBehavior.STATE_EXPANDED }
    }

    @Test
    fun audioPlaysInTheSheetWithItsServiceAndNotificationUntilClosed() {
        val host = MediaHost.open(107)
        // The notification checks below need the service in the foreground, so the test waits for
        // both the sheet text and the foreground notification.
        host.waitFor("the player and its notification") { "Подкаст: данные в банке" in host.sheetTexts() && host.foreground() != null }
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, host.app.sheetState())
        assertEquals(listOf("Подкаст: данные в банке"), host.foreground())
        // notifications() is a list of notifications, each a list of its texts, so this means
        // exactly one notification holding only the title.
        assertEquals(listOf(listOf("Подкаст: данные в банке")), host.notifications())

        host.expand()
        // The seek bar stays disabled until the track is prepared (see
        // seekBarWaitsForThePreparedTrack), so play is pressed only after this.
        host.waitFor("the track prepared") { host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        host.click(host.inSheet(R.id.playPauseButton))
        assertEquals(R.drawable.ic_pause_circle_filled_green_36dp, host.icon(R.id.playPauseButton))
        // The text is read after the click, so one tap moves the speed to 1.25. The next line
        // checks that SpeedGateway stored 1.25 for the AUDIO player type.
        assertEquals("1.25", host.inSheet<TextView>(R.id.speedButton).also { host.click(it) }.text.toString())
        assertEquals(1.25f, koinContext.get<SpeedGateway>().getSpeed(SpeedGateway.PlayerType.AUDIO).blockingGet())
        // back while playing only lowers the sheet
        host.back()
        assertNotEquals(BottomSheetBehavior.STATE_EXPANDED, host.app.sheetState())
        // The service must keep running while audio plays and the sheet is only lowered.
        assertFalse(shadowOf(host.playerService).isStoppedBySelf)

        // The collapsed sheet's own button pauses playback; its icon then turns into the grey play
        // arrow.
        host.click(host.inSheet(R.id.bsPlayPauseButton))
        assertEquals(R.drawable.ic_play_arrow_grey_36dp, host.icon(R.id.bsPlayPauseButton))
        host.expand()
        // back while paused closes the player
        host.back()
        host.waitFor("the sheet hidden") { host.app.sheetState() == BottomSheetBehavior.STATE_HIDDEN }
        // Closing while paused stops the service by itself and removes its notification, leaving
        // an empty list.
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
        // The chapters are the submenu of the toolbar's first menu item; !! fails the test if that
        // item has no submenu.
        val chapters = host.inSheet<Toolbar>(R.id.toolbar).menu.getItem(0).subMenu!!
        assertEquals(listOf("Часть 1", "Часть 2"), (0 until chapters.size()).map { chapters.getItem(it).title.toString() })

        // Item id 1 selects the second chapter, as the title the next wait expects shows.
        chapters.performIdentifierAction(1, 0)
        host.waitFor("the second chapter") { "Тайм-менеджмент: полный курс (часть 2)" in host.sheetTexts() }
        // After the switch the notification holds the chapter title and the author line.
        assertEquals(listOf(listOf("Тайм-менеджмент: полный курс (часть 2)", "Глеб Архангельский")), host.notifications())
    }

    @Test
    fun theNotificationKeepsTheChosenChapterWhenPlaybackStarts() {
        val host = MediaHost.open(103)
        host.waitFor("the audiobook") { host.top() is BookScreen && host.app.shows("Слушать") }
        host.app.click(R.id.listenButton)
        host.waitFor("the first chapter prepared") { host.foreground() != null && host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        // Same chapter switch as in the previous test; the notification must already show part 2
        // before play is pressed.
        host.inSheet<Toolbar>(R.id.toolbar).menu.getItem(0).subMenu!!.performIdentifierAction(1, 0)
        val second = listOf(listOf("Тайм-менеджмент: полный курс (часть 2)", "Глеб Архангельский"))
        host.waitFor("the second chapter") { host.notifications() == second }

        host.click(host.inSheet(R.id.bsPlayPauseButton))
        host.waitFor("the second chapter playing") { host.icon(R.id.bsPlayPauseButton) == R.drawable.ic_pause_grey_36dp }
        // Starting playback must leave the notification on the chosen chapter, unchanged from
        // before play.
        assertEquals(second, host.notifications())
    }

    /**
     * Brings podcast 107 to playing in the expanded sheet. It waits for the track to be prepared
     * before pressing play, then waits for the large green pause icon that marks playback.
     */
    private fun MediaHost.playPrepared() {
        waitFor("the player and its notification") { "Подкаст: данные в банке" in sheetTexts() && foreground() != null }
        expand()
        waitFor("the track prepared") { inSheet<SeekBar>(R.id.progressBar).isEnabled }
        click(inSheet(R.id.playPauseButton))
        waitFor("the audio playing") { icon(R.id.playPauseButton) == R.drawable.ic_pause_circle_filled_green_36dp }
    }

    /**
     * The last focus request recorded by the shadow AudioManager; !! fails the test if no request
     * was made.
     */
    private fun MediaHost.focus() = shadowOf(app.activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest!!

    @Test
    fun musicAsksForOrdinaryAudioFocus() {
        val host = MediaHost.open(107)
        host.playPrepared()
        // Plain AUDIOFOCUS_GAIN, neither transient nor ducking, is expected for music.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, host.focus().durationHint)
    }

    @Test
    fun playbackResumesWhenFocusReturnsAfterATransientLoss() {
        val host = MediaHost.open(107)
        host.playPrepared()
        val focus = host.focus()
        // Calling the recorded listener directly simulates another app taking focus for a short
        // time.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        host.waitFor("the audio paused") { host.icon(R.id.playPauseButton) == R.drawable.ic_play_circle_filled_green_36dp }

        // Giving focus back through the same listener must restart playback without a tap.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        host.waitFor("the audio playing again") { host.icon(R.id.playPauseButton) == R.drawable.ic_pause_circle_filled_green_36dp }
    }

    @Test
    fun playingAgainKeepsTheProgressMoving() {
        val host = MediaHost.open(107)
        host.playPrepared()
        host.click(host.inSheet(R.id.playPauseButton))
        host.waitFor("the audio paused") { host.icon(R.id.playPauseButton) == R.drawable.ic_play_circle_filled_green_36dp }
        // the progress updates of the first play end a moment after the pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val paused = host.inSheet<SeekBar>(R.id.progressBar).progress

        // what the audio player asks when it gets the audio focus back
        koinContext.get<AudioGateway>().play()
        // The progress must climb more than 500 past the paused value, which shows the second play
        // drives the updates too.
        host.waitFor("the progress moving on") { host.inSheet<SeekBar>(R.id.progressBar).progress > paused + 500 }
    }

    @Test
    fun aMissingAudioFileEndsInAnErrorInsteadOfRetrying() {
        val host = MediaHost.open(107)
        host.waitFor("the player prepared") { "Подкаст: данные в банке" in host.sheetTexts() && host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        // Points the player at a file the test server does not have; the service must stop itself
        // after the error.
        koinContext.get<AudioGateway>().setAudio(Audio(107, "Подкаст: данные в банке", null, listOf("${AppDriver.server.url}media/missing.mp3"), null))
        host.waitFor("the player stopped by the error") { shadowOf(host.playerService).isStoppedBySelf }
    }

    @Test
    fun playAskedWhilePreparingIsKeptThroughALostNetwork() {
        val host = MediaHost.open(107)
        host.waitFor("the player prepared") { "Подкаст: данные в банке" in host.sheetTexts() && host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        val context = host.app.activity
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        @Suppress("DEPRECATION") val network = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the app see
        // itself offline.
        connectivity.setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // a media host that answers only once the network is back
        val port = ServerSocket(0).use { it.localPort }
        val audio = Audio(107, "Подкаст: данные в банке", null, listOf("http://localhost:$port/audio-5007.mp3"), null)
        // what the player asks when play is pressed after an error
        koinContext.get<AudioGateway>().run { setAudio(audio); play() }
        // The network-error toast shows the player has met the failure and is waiting, not yet
        // playing.
        host.waitFor("the wait for the network") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.screen_audio_player_network_error) }

        // The real bytes are fetched from the shared test server so the late media host can serve
        // a playable file.
        val bytes = URL("${AppDriver.server.url}media/audio-5007.mp3").readBytes()
        val media = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            // The media host answers every path with those bytes and status 200.
            createContext("/") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { body -> body.write(bytes) } }
            start()
        }
        try {
            // Restoring the saved network and broadcasting again should let the player retry; the
            // play asked earlier must survive, so the track starts by itself.
            connectivity.setActiveNetworkInfo(network)
            context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            host.waitFor("the audio playing") { host.icon(R.id.playPauseButton) == R.drawable.ic_pause_circle_filled_green_36dp }
        } finally {
            // The media host is stopped in finally so its port is released even when the wait
            // fails.
            media.stop(0)
        }
    }

    @Test
    fun seekBarWaitsForThePreparedTrack() {
        val host = MediaHost.open(107)
        // the service is not handed its start yet, so the player is still preparing
        host.app.waitFor("the player preparing") { "Подкаст: данные в банке" in host.sheetTexts() }
        // Until the service gets its start, the track is not prepared and the seek bar must stay
        // disabled.
        assertFalse(host.inSheet<SeekBar>(R.id.progressBar).isEnabled)

        host.waitFor("the player prepared") { host.inSheet<SeekBar>(R.id.progressBar).isEnabled }
        // A positive max shows the seek bar received the track's length once prepared.
        assertTrue(host.inSheet<SeekBar>(R.id.progressBar).max > 0)
    }

    @Test
    fun theNotificationBringsBackTheAudioWhenTheAppIsOpenedAgain() {
        val host = MediaHost.open(107)
        host.waitFor("the player and its notification") { host.foreground() != null }

        // A second launch with the expand-sheet intent opens a new window. The still-running audio
        // must reappear there with its sheet expanded.
        val again = AppDriver.launch(MainActivity.getExpandBottomSheetIntent(host.app.activity))
        again.waitFor("the player in the new window") { "Подкаст: данные в банке" in again.texts(again.sheet()) }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, again.sheetState())
    }
}
