package ru.welsavia.sbervs

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.liulishuo.filedownloader.FileDownloader
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import ru.welsavia.sbervs.player.audio.PlayerService
import ru.welsavia.sbervs.ui.main.PrimaryScreen

/**
 * Plays Android's part for the services the media jobs run in, which Robolectric only records:
 * the app's PlayerService and FileDownloader's download service (in the app's process, as its
 * filedownloader.properties asks) are created for real, the player service is bound, and each
 * start the app makes is handed to its service. The device also gets free disk space, which
 * FileDownloader checks before it writes (Robolectric reports none).
 */
class MediaHost(val app: AppDriver) {
    private val context = app.activity.application
    private val services = HashMap<String, Service>()
    private var startId = 0

    init {
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000)
        val bind = Intent(context, PlayerService::class.java)
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, playerService.onBind(bind))
    }

    @Suppress("UNCHECKED_CAST")
    fun service(name: String): Service =
        services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create().get() }

    val playerService get() = service(PlayerService::class.java.name)

    /** Hands each start to its service. Robolectric lists binds among the starts: the player's carry no action. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(context).nextStartedService ?: return
            val name = intent.component!!.className
            if (intent.action != null || name != PlayerService::class.java.name) service(name).onStartCommand(intent, 0, ++startId)
        }
    }

    /** Like AppDriver's, handing starts to services and letting the device's clock run a frame each round. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) =
        app.waitFor(what, timeoutMs) { deliver(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); done() }

    /** Opens material [id] as its shared link does. */
    fun open(id: Int) = app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${AppDriver.server.url}materials/$id/view")))

    fun top(): Controller = app.activity.router.backstack.last().controller()

    fun click(view: View) = act { view.performClick() }

    fun back() = act { app.activity.onBackPressed() }

    /** Does [action], then lets the app and its services finish what it started there and then. */
    private fun act(action: () -> Unit) {
        action()
        shadowOf(Looper.getMainLooper()).idle()
        deliver()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The notifications shown now, each as its texts (those of its own layout when it has one). */
    fun notifications(): List<List<String>> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map { texts(it) }

    fun texts(notification: Notification): List<String> = notification.contentView?.let { allTexts(it.apply(context, FrameLayout(context))) }
        ?: listOfNotNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE), notification.extras.getCharSequence(Notification.EXTRA_TEXT)).map { it.toString() }

    /** The texts of [view] and all inside it, shown or not. */
    fun allTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        /** Signs in, waits for the knowledge centre (where an empty Home leads) and opens material [id]. */
        fun open(id: Int): MediaHost = MediaHost(AppDriver.launchSignedIn()).apply {
            waitFor("the knowledge centre") { (top() as? PrimaryScreen)?.currentPage() == 1 }
            open(id)
        }

        /** Ends FileDownloader's tie to its service, which outlives the test's application. */
        fun release() = FileDownloader.getImpl().unBindService()
    }
}
