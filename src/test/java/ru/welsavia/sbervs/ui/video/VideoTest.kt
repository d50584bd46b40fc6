/*
 * Plays material 104 on the video screen through MediaHost and checks seeking, the speed button's
 * cycle, saved progress and the way back out of fullscreen. The player named player_video and the
 * position reported by VideoGateway come from the Koin context. Time only moves when the test
 * idles Robolectric's main looper, so playback can be measured in fixed steps. play() waits for
 * the video screen and its title, then for the player to report playing.
 */
package ru.welsavia.sbervs.ui.video

import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext.koinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.MediaHost
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.VideoGateway
import ru.welsavia.sbervs.player.ExoPlayer
import ru.welsavia.sbervs.ui.main.PrimaryScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTest {

    private fun player() = koinContext.get<ExoPlayer>("player_video")

    private fun position() = koinContext.get<VideoGateway>().getPosition().positionInMillis

    private fun MediaHost.play(): MediaHost = apply {
        waitFor("the video") { top() is VideoScreen && app.shows("Введение в машинное обучение") }
        app.click(R.id.playButton)
        waitFor("the video playing") { player().isPlaying }
    }

    /**
     * Clicks a control and returns the speed label after the click, so a series of speed taps
     * yields each label in turn.
     */
    private fun MediaHost.tap(id: Int): String {
        app.click(id)
        return app.view<TextView>(R.id.exoSpeed).text.toString()
    }

    @Test
    fun videoPlaysSeeksAndComesBackWhereAndHowFastItWasLeft() {
        val host = MediaHost.open(104).play()
        val duration = player().duration
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val at = position()
        // Idling for 2 s moves the clock by 2000 ms, and the upper bound leaves 500 ms of slack.
        assertTrue("$at", at in 2_000..2_500)
        host.tap(R.id.exoRew)
        // Rewind goes back 15 s but not below zero: from 2200 it gives max(2200 - 15000, 0) = 0.
        assertEquals(maxOf(at - 15_000, 0), position())

        // Six taps cycle 1 → 1.25 → 1.5 → 1.75 → 1 and around again, ending on 1.5.
        assertEquals(listOf("1.25", "1.5", "1.75", "1", "1.25", "1.5"), (1..6).map { host.tap(R.id.exoSpeed) })
        assertEquals(1.5f, player().speed)
        val from = position()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val left = position()
        // At 1.5× speed, four seconds of clock move the position by 6000 ms, and 300 ms of slack
        // is allowed.
        assertTrue("$from $left", left - from in 6_000..6_300)

        host.back()
        var saved = 0L
        host.waitFor("the progress kept") {
            // Polls the stored progress for material 104 until it reaches the last measured
            // position. A failed lookup counts as 0, so the wait keeps trying.
            saved = koinContext.get<ProgressGateway>().getAudioProgressForMaterial(42, 104).map { it.positionInMillis }.onErrorReturnItem(0).blockingGet()
            host.top() is PrimaryScreen && saved >= left
        }
        host.open(104)
        host.play()
        assertEquals("1.5", host.app.view<TextView>(R.id.exoSpeed).text.toString())
        assertEquals(1.5f, player().speed)
        val back = position()
        // Reopening must restore the saved speed and resume within one second after the saved
        // position.
        assertTrue("$saved $back", back in saved..saved + 1_000)
        host.tap(R.id.exoFfwd)
        // Fast-forward adds 15 s but stops at the duration taken when playback first started.
        assertEquals(minOf(back + 15_000, duration), position())
    }

    @Test
    fun backInFullscreenFirstLeavesFullscreen() {
        val host = MediaHost.open(104).play()
        host.app.click(R.id.exoFullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.app.activity.requestedOrientation)
        assertFalse(host.top().view!!.findViewById<android.view.View>(R.id.toolbar).isShown)

        // The first back only leaves fullscreen: portrait again, toolbar shown, and the video
        // screen still on top. The second back returns to the list.
        host.back()
        host.waitFor("the video out of fullscreen") { host.top().view!!.findViewById<android.view.View>(R.id.toolbar).isShown }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.app.activity.requestedOrientation)
        assertTrue(host.top() is VideoScreen)

        host.back()
        host.waitFor("the list") { host.top() is PrimaryScreen }
    }
}
