/*
 * Drives the whole app through sign-in, sign-out and token renewal against AppDriver's test
 * server. It checks the screens shown, the tokens kept in AuthStateStorage and the browser pages
 * the app opens. Each test launches the app signed out or signed in, then waits on conditions with
 * waitFor and reads the back stack and views through MainScreenDriver helpers. watchCrashes before
 * each test and assertNoCrash after it bracket every test. The two tests that end on the sign-out
 * page wait for it, so that launch's work does not spill into the next test.
 */
package ru.welsavia.sbervs

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.MainScreenDriver.allViews
import ru.welsavia.sbervs.MainScreenDriver.assertNoCrash
import ru.welsavia.sbervs.MainScreenDriver.clickTab
import ru.welsavia.sbervs.MainScreenDriver.dialogTexts
import ru.welsavia.sbervs.MainScreenDriver.dialogWith
import ru.welsavia.sbervs.MainScreenDriver.firstMaterialName
import ru.welsavia.sbervs.MainScreenDriver.installBrowser
import ru.welsavia.sbervs.MainScreenDriver.onScreen
import ru.welsavia.sbervs.MainScreenDriver.top
import ru.welsavia.sbervs.MainScreenDriver.usedBefore
import ru.welsavia.sbervs.MainScreenDriver.watchCrashes
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.ui.auth.AuthScreen
import ru.welsavia.sbervs.ui.main.PrimaryScreen

/** Jobs 1-3: sign in through the browser, sign out from the profile, forced re-login on a 401. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {

    @Before
    fun before() = watchCrashes()

    @After
    fun after() = assertNoCrash()

    /**
     * A getter, so each read resolves the storage from the Koin context live at that moment.
     */
    private val storage get() = StandAloneContext.koinContext.get<AuthStateStorage>()

    /**
     * Text of the single messageText view; singleOrNull gives null when there is none or more than
     * one.
     */
    private fun AppDriver.message() = allViews(R.id.messageText).map { (it as TextView).text.toString() }.singleOrNull()

    /**
     * The message must be non-empty as well as the button shown, so the wait ends only once the
     * auth screen has filled in its text.
     */
    private fun AppDriver.waitForLoginButton() =
        waitFor("the login button") { top() is AuthScreen && onScreen(R.id.loginButton) && !message().isNullOrEmpty() }

    /**
     * Needs both the tokens cleared and an activity start queued. peek leaves that start in the
     * queue for followBrowser or the check that follows. The limit is 10 seconds.
     */
    private fun AppDriver.waitForSignOutPage() =
        waitFor("the tokens removed and the sign-out page", 10_000) { storage.accessToken == null && shadowOf(activity).peekNextStartedActivity() != null }

    @Test
    fun signsInThroughTheBrowserRedirect() {
        val app = AppDriver.launch()
        app.waitForLoginButton()
        assertEquals(app.activity.getString(R.string.screen_auth_auth_message_text), app.message())

        app.click(R.id.loginButton)
        // The browser page the login button opened has the host authorize.
        assertEquals("authorize", app.followBrowser().host)

        app.waitFor("the main screen") { app.top() is PrimaryScreen }
        // Both tokens must be ones the server itself issued, not merely non-null values.
        assertTrue(AppDriver.server.isValidAccessToken(storage.accessToken))
        assertTrue(AppDriver.server.isValidRefreshToken(storage.refreshToken))
    }

    @Test
    fun signedInUserSkipsTheSignInScreen() {
        val app = AppDriver.launchSignedIn()
        app.waitFor("the main screen") { app.top() is PrimaryScreen }
        // nextStartedActivity is null when no activity was started, so no sign-in page opened.
        assertNull("no browser is opened", shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun refusedOrMissingCodeShowsTheUnexpectedErrorWithTheLoginButton() {
        val app = AppDriver.launch()
        app.waitForLoginButton()
        val error = app.activity.getString(R.string.screen_auth_unexpected_auth_error)

        // One redirect carries a code the server never issued and the other carries an error. Each
        // must end on the same error message with the button back and no token stored.
        for (redirect in listOf("sbervs://authorize?code=never-issued", "sbervs://authorize?error=access_denied")) {
            app.click(R.id.loginButton)
            // Delivers the redirect the way the browser would, through the activity's new-intent
            // path.
            app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
            app.waitFor("the error after $redirect") { app.message() == error && app.onScreen(R.id.loginButton) }
            assertNull(storage.accessToken)
        }
        // Still on the auth screen after both failed attempts.
        assertTrue(app.top() is AuthScreen)
    }

    @Test
    fun signsOutFromTheProfile() {
        // Set up before launch, since this test later has the app open the sign-out page.
        installBrowser()
        val app = AppDriver.launchSignedIn()
        app.waitFor("the main screen") { app.top() is PrimaryScreen }
        app.clickTab(R.id.menu_bn_profile)
        app.waitFor("the profile") { app.onScreen(R.id.avatarProfile) }

        // The logout item is found on whichever toolbar carries menu_logout and is triggered
        // directly through that menu.
        app.allViews(R.id.toolbar).filterIsInstance<Toolbar>()
            .first { it.menu.findItem(R.id.menu_logout) != null }.menu.performIdentifierAction(R.id.menu_logout, 0)
        // Lets the confirmation dialog appear before it is looked up by its message text.
        app.settle()
        app.dialogWith(app.activity.getString(R.string.screen_home_log_out_dialog_message))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        app.waitFor("the auth screen") { app.top() is AuthScreen }
        app.waitForSignOutPage()
        assertNull(storage.refreshToken)
        // The start that waitForSignOutPage saw queued is the logout page.
        assertEquals("logout", app.followBrowser().host)
        app.waitForLoginButton()
        assertEquals(app.activity.getString(R.string.screen_auth_auth_message_text), app.message())
    }

    @Test
    fun expiredAccessTokenIsRenewedWithTheRefreshToken() {
        // usedBefore leaves stored tokens as after an earlier session. Revoking the server's
        // access tokens makes the first requests fail, so the refresh token must be used.
        usedBefore()
        val oldRefresh = storage.refreshToken
        AppDriver.server.revokeAccessTokens()

        val app = AppDriver.launch()
        app.waitFor("the materials") { app.top() is PrimaryScreen && app.shows(firstMaterialName()) }
        // Gives any further renewals or relogins a second to happen, so the checks below see the
        // settled state.
        app.settle(1_000)
        // the screens' requests all failed at once, and one renewal served them all
        assertTrue(app.top() is PrimaryScreen)
        assertTrue(AppDriver.server.isValidAccessToken(storage.accessToken))
        // Renewal must store a new refresh token in place of the one it used.
        assertNotEquals("the used refresh token is replaced", oldRefresh, storage.refreshToken)
    }

    @Test
    fun refusedRefreshForcesReloginWithAMessage() {
        installBrowser()
        usedBefore()
        // With a refresh token the server rejects and access tokens revoked, renewal cannot
        // succeed.
        storage.refreshToken = "no-longer-accepted"
        AppDriver.server.revokeAccessTokens()

        val app = AppDriver.launch()
        val message = app.activity.getString(R.string.error_force_relogin)
        // AuthScreen must be the root of the back stack, not just on top, and the relogin message
        // must appear in a dialog.
        app.waitFor("the relogin message over the auth screen as root") {
            app.activity.router.backstack.firstOrNull()?.controller() is AuthScreen && app.dialogTexts().contains(message)
        }
        // the sign-out page opens after the tokens go; waiting for it keeps this launch's work out of the next test
        app.waitForSignOutPage()
        // The last path segment of the queued page names the logout page.
        assertEquals("logout", shadowOf(app.activity).peekNextStartedActivity().data.pathSegments.last())
    }
}
