/*
 * Drives the signed-in app to the profile tab through AppDriver and checks the split name, the
 * avatar bitmap, and the intents that the share, photo-page and rate buttons start. Each test
 * opens the tab through openProfile. installApps then registers one fake activity on Robolectric's
 * package manager, because the share button starts nothing while no app can take it. Started
 * intents are taken one at a time from Robolectric's queue through nextStarted, so each check
 * consumes exactly what the previous click produced. Tokens and the feedback flag are read from
 * the Koin context, and addresses are built from AppDriver's server.
 */
package ru.welsavia.sbervs.ui.profile

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.provider.Browser
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.welsavia.sbervs.AppDriver
import ru.welsavia.sbervs.MainScreenDriver.dialogTexts
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.storage.AuthStateStorage

/** The profile tab: the user's name and photo, and the pages its buttons open in other apps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {

    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * The store link that both the share text and the rate dialog must carry, built from the test
     * application's package name.
     */
    private val playPage get() = "https://play.google.com/store/apps/details?id=${application.packageName}"

    /**
     * Waits for the tab label before clicking, so the navigation item exists. It then waits for a
     * non-empty last name, so the assertions only run after the profile has been filled in.
     */
    private fun openProfile(): AppDriver {
        val app = AppDriver.launchSignedIn()
        app.waitFor("the tabs") { app.shows("Профиль") }
        app.click(R.id.menu_bn_profile)
        app.waitFor("the user's name") { app.view<TextView>(R.id.lastNameText).text.isNotEmpty() }
        return app
    }

    /** A browser and a share sheet on the device, as the host provides them. */
    private fun installApps() {
        // Adds one fake activity whose filters match the share chooser and http/https VIEW
        // intents, so the share and store intents both have a handler.
        val packages = shadowOf(application.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
        })
    }

    /**
     * Removes and returns the oldest started activity intent, or null when none is queued. Where
     * polling must not drain the queue, peekNextStartedActivity is used instead.
     */
    private fun nextStarted(): Intent? = shadowOf(application).nextStartedActivity

    @Test
    fun profileShowsTheUserAndOpensShareAndPhotoPages() {
        val app = openProfile()
        // fio "Иванов Иван Петрович" splits at the first space
        assertEquals("Иванов", app.view<TextView>(R.id.lastNameText).text.toString())
        assertEquals("Иван Петрович", app.view<TextView>(R.id.firstNameText).text.toString())
        // the placeholder is a vector; only the avatar URL gives a bitmap
        app.waitFor("the avatar") { app.view<ImageView>(R.id.avatarProfile).drawable is BitmapDrawable }

        // with no app to take it, sharing starts nothing and the screen stays
        app.click(R.id.shareAppView)
        assertNull(nextStarted())

        // From here the chooser resolves, so the same click now starts an activity.
        installApps()
        app.click(R.id.shareAppView)
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT. That intent must be plain text
        // carrying the store link.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(playPage, share.getStringExtra(Intent.EXTRA_TEXT))

        app.click(R.id.changeImageButton)
        // The photo page is started asynchronously, so the test polls with peek, which leaves the
        // intent queued for nextStarted.
        app.waitFor("the photo page") { shadowOf(application).peekNextStartedActivity() != null }
        val page = nextStarted()!!
        val target = "https://learning.example/profile"
        assertEquals("${AppDriver.server.url}auth/token-login/?next=$target", page.dataString)
        val token = StandAloneContext.koinContext.get<AuthStateStorage>().accessToken
        // The stored access token must travel as a Bearer Authorization header inside the
        // browser's extra-headers bundle.
        assertEquals("Bearer $token", page.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("Authorization"))
        // the token-login address sends the browser on to the page
        val connection = URL(page.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the token-login response itself
        // can be read.
        connection.instanceFollowRedirects = false
        assertEquals(target, connection.getHeaderField("Location"))
        connection.disconnect()
    }

    @Test
    fun aFailedPhotoPageRequestIsReportedAndTheButtonStillWorks() {
        val app = openProfile()
        installApps()
        val storage = StandAloneContext.koinContext.get<AuthStateStorage>()
        val token = storage.accessToken
        // without a token the page's headers cannot be made
        storage.accessToken = null
        app.click(R.id.changeImageButton)
        // The failure is matched by the resource text appearing in any shown dialog, and no page
        // may have been started.
        val message = app.activity.getString(R.string.error_service_not_available)
        app.waitFor("the error message") { app.dialogTexts().contains(message) }
        assertNull(nextStarted())

        // Restoring the token checks that the failure left the button usable: a second click opens
        // the same page.
        storage.accessToken = token
        app.click(R.id.changeImageButton)
        app.waitFor("the photo page") { shadowOf(application).peekNextStartedActivity() != null }
        assertEquals("${AppDriver.server.url}auth/token-login/?next=https://learning.example/profile", nextStarted()!!.dataString)
    }

    @Test
    fun rateDialogOpensTheStorePageOnlyWhenLiked() {
        val app = openProfile()
        installApps()
        val feedback = StandAloneContext.koinContext.get<FeedbackGateway>()

        // Opens the rate dialog, checks its question and presses the given button. It then lets
        // the app settle so the answer's effects are in place before the asserts.
        fun answer(button: Int) {
            app.click(R.id.feedbackAppView)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(app.texts(dialog.window!!.decorView).contains("Вам нравится приложение?"))
            dialog.getButton(button).performClick()
            app.settle(100)
        }

        answer(DialogInterface.BUTTON_NEUTRAL) // "not now"
        assertNull(nextStarted())
        // "Not now" starts nothing and leaves the feedback flag false, read as the first value of
        // the gateway's observable.
        assertFalse(feedback.isFeedbackSentObservable().blockingFirst())

        answer(DialogInterface.BUTTON_POSITIVE) // "like"
        // Only the positive answer opens the store page, as an ACTION_VIEW on the same Play link,
        // and marks feedback as sent.
        val store = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(playPage, store.dataString)
        assertTrue(feedback.isFeedbackSentObservable().blockingFirst())
    }
}
