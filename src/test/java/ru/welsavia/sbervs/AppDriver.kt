package ru.welsavia.sbervs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.stubserver.StubServer
import ru.welsavia.sbervs.ui.main.MainActivity

/**
 * Plays the host's part for the app under Robolectric: runs the main looper while the app's
 * background work finishes, acts as the browser for sign-in redirects, and shows the screen
 * (visible texts, and a PNG of the window).
 */
class AppDriver(val controller: ActivityController<MainActivity>) {

    val activity: MainActivity get() = controller.get()

    /** Runs the main looper until [done] holds, or fails after [timeoutMs]. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; screen shows ${texts()}" }
            Thread.sleep(20)
        }
    }

    /** Lets queued work run for a while: [ms] of main-looper time and wall time. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun root(): View = activity.window.decorView

    /** The texts of the text views that are shown on screen now, in layout order. */
    fun texts(view: View = root()): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun <T : View> view(id: Int): T = visible(root(), id) ?: error("No visible view ${activity.resources.getResourceName(id)}; screen shows ${texts()}")

    private fun <T : View> visible(view: View, id: Int): T? {
        if (!view.isShown) return null
        @Suppress("UNCHECKED_CAST")
        if (view.id == id) return view as T
        if (view is ViewGroup) for (i in 0 until view.childCount) visible<T>(view.getChildAt(i), id)?.let { return it }
        return null
    }

    fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the page the app sent the user to, fetches it as a browser would, and hands the
     * app-scheme redirect back to the activity as the browser's VIEW intent.
     */
    fun followBrowser(): Uri {
        val started = shadowOf(activity).nextStartedActivity ?: error("The app opened no browser")
        var url = started.data.toString()
        while (true) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            val location = connection.getHeaderField("Location") ?: error("$url did not redirect: ${connection.responseCode}")
            connection.disconnect()
            if (location.startsWith("http")) { url = location; continue }
            val redirect = Uri.parse(location)
            controller.newIntent(Intent(Intent.ACTION_VIEW, redirect))
            shadowOf(Looper.getMainLooper()).idle()
            return redirect
        }
    }

    /** Writes a PNG of the window under target/screens and prints what the screen shows. */
    fun show(name: String) {
        val view = root()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        texts().forEach { println("   $it") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            texts(dialog.window!!.decorView).forEach { println("   [dialog] $it") }
        }
    }

    companion object {
        /** The in-process stand-in server, started by the first caller. */
        val server: StubServer get() = StubServer.startIfNotRunning() ?: error("Another process holds ${StubServer.defaultUrl()}")

        /** Stores fresh tokens of the stand-in server in the app's own storage, as a past sign-in would have. */
        fun signIn() {
            val tokens = server.issueTokens()
            StandAloneContext.koinContext.get<AuthStateStorage>().apply {
                accessToken = tokens["access_token"] as String
                refreshToken = tokens["refresh_token"] as String
            }
        }

        fun launchSignedIn(intent: Intent? = null): AppDriver {
            signIn()
            return launch(intent)
        }

        fun launch(intent: Intent? = null): AppDriver {
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            return AppDriver(controller).apply { settle() }
        }
    }
}
