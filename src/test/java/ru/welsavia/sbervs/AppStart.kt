package ru.welsavia.sbervs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.welsavia.sbervs.stubserver.StubServer

/**
 * The app's start under Robolectric, its host: starts the stand-in server unless one runs, launches
 * MainActivity, signs in through the login button and the browser redirect, and shows each screen.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        StubServer.startIfNotRunning()
        val app = AppDriver.launch()
        app.waitFor("the sign-in screen") { app.texts().isNotEmpty() }
        app.show("1-sign-in")
        // The user skips the start-up notice, then signs in.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.click(R.id.loginButton)
        app.followBrowser()
        app.waitFor("the screen after sign-in", 60_000) { app.texts().size > 3 }
        app.settle(2_000)
        app.show("2-after-sign-in")
    }
}
