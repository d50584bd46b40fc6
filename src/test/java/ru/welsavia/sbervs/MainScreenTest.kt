/*
 * Robolectric tests that launch the app through AppDriver against a stub server and check the main
 * screen: the bottom-navigation sections, shared material links, start-up dialogs, the offline
 * placeholder, the rating prompt and the first-run filter hint. Each test seeds any state it needs
 * through Koin gateways or preferences, launches, then polls with waitFor or settle until a
 * predicate holds. The predicates read the top Conductor controller, the views on screen and the
 * shown AlertDialogs through the MainScreenDriver extensions. The @Before and @After pair installs
 * an uncaught-exception recorder and fails the test if anything reached it, so every test also
 * checks that no background error escaped.
 */
package ru.welsavia.sbervs

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.scottyab.rootbeer.RootBeer
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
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
import ru.welsavia.sbervs.domain.feedback.IsFeedbackRequiredInteractor
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.stubserver.StubServer
import ru.welsavia.sbervs.ui.auth.AuthScreen
import ru.welsavia.sbervs.ui.book.BookScreen
import ru.welsavia.sbervs.ui.feedback.FeedbackScreen
import ru.welsavia.sbervs.ui.main.PrimaryScreen
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/** Jobs 4-9: the four sections, shared links, start-up checks, error placeholders, the rating prompt, first-run hints. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    /**
     * Runs before any launch, so errors thrown during start-up are recorded too.
     */
    @Before
    fun before() = watchCrashes()

    /**
     * Runs after every test, including one whose own assertions passed, so an error that reached
     * only the uncaught-exception handler still fails it.
     */
    @After
    fun after() = assertNoCrash()

    /**
     * Reads resources from the Robolectric application, so it works before any activity exists.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Gives null when the top controller is not a PrimaryScreen, for example when a book or auth
     * screen is on top, so page checks then fail instead of throwing; the pages used here are 0
     * home, 1 knowledge, 2 learning and 3 profile.
     */
    private fun AppDriver.page() = (top() as? PrimaryScreen)?.currentPage()

    /**
     * apply returns the driver once the wait has ended.
     */
    private fun launchOnKnowledge() = AppDriver.launchSignedIn().apply {
        // a fresh install has nothing on Home, which then sends the user to the knowledge centre
        waitFor("the knowledge centre") { page() == 1 && shows(firstMaterialName()) }
    }

    @Test
    fun bottomNavigationShowsEachSection() {
        val app = launchOnKnowledge()
        // first() throws if the catalog has no program streams, which fails the test before any
        // tab is clicked.
        val program = AppDriver.server.catalog.resources("program_streams").first()["attributes"] as Map<*, *>
        val user = (AppDriver.server.catalog.data["user"] as Map<*, *>)["attributes"] as Map<*, *>

        app.clickTab(R.id.menu_bn_learning_center)
        app.waitFor("the learning centre") { app.page() == 2 && app.onScreen(R.id.tabLayout) && app.shows(program["name"].toString()) }
        app.clickTab(R.id.menu_bn_profile)
        // substringBefore returns the whole name when it has no space, so a one-word fio still
        // matches.
        app.waitFor("the profile") { app.page() == 3 && app.onScreen(R.id.avatarProfile) && app.shows(user["fio"].toString().substringBefore(' ')) }
        app.clickTab(R.id.menu_bn_home)
        app.waitFor("home") { app.page() == 0 && app.onScreen(R.id.findMaterialsButton) }
        app.clickTab(R.id.menu_bn_knowledge_center)
        // The missing findMaterialsButton proves that Home's view is no longer shown, since
        // onScreen only counts views that are shown and visible.
        app.waitFor("the knowledge centre") { app.page() == 1 && app.onScreen(R.id.filterButton) && !app.onScreen(R.id.findMaterialsButton) }
    }

    private fun shareLink(id: String) = Intent(Intent.ACTION_VIEW, Uri.parse("${StubServer.defaultUrl()}materials/$id/view"))

    @Test
    fun sharedLinkOpensTheMaterialWhenSignedIn() {
        // first throws if the catalog holds no activity of type activity_book.
        val book = AppDriver.server.catalog.resources("activities").first { AppDriver.server.catalog.entityType(it) == "activity_book" }
        // Runs a first launch and closes it, leaving the tokens and the user stored for the calls
        // below and the launch that follows.
        usedBefore()
        // Home must not be empty: an empty Home sends the user to the knowledge centre, which pops the book screen
        val koin = StandAloneContext.koinContext
        val material = koin.get<MaterialsGateway>().getMaterialSource(book["id"].toString().toInt()).blockingFirst()
        // blockingAwait returns false on timeout, so a stalled insert fails here instead of
        // hanging the test.
        assertTrue(koin.get<AddRecentMaterialInteractor>().execute(material).blockingAwait(20, TimeUnit.SECONDS))
        val app = AppDriver.launchSignedIn(shareLink(book["id"].toString()))
        app.waitFor("the shared book") { app.top() is BookScreen && app.shows((book["attributes"] as Map<*, *>)["name"].toString()) }
    }

    @Test
    fun sharedLinkWhenSignedOutShowsAccessDenied() {
        // launch without sign-in, so the link arrives while no session is stored.
        val app = AppDriver.launch(shareLink("101"))
        app.waitFor("the access-denied dialog") { app.dialogTexts().contains(string(R.string.error_access_denied)) }
        assertTrue(app.top() is AuthScreen)
    }

    @Test
    fun sharedLinkToAnUnknownMaterialShowsTheLoadingErrorAndKeepsRunning() {
        val app = AppDriver.launchSignedIn(shareLink("999999"))
        // An unknown material brings up the same error text that a signed-out user sees.
        app.waitFor("the loading-error dialog") { app.dialogTexts().contains(string(R.string.error_access_denied)) }
        // The extra second lets any delayed finish() happen before isFinishing is checked.
        app.settle(1_000)
        assertFalse(app.activity.isFinishing)
        assertTrue(app.top() is PrimaryScreen)
    }

    @Test
    fun linksToTheSiteWithoutAMaterialIdOpenTheAppAsUsual() {
        // Neither the bare site root nor a path whose id is not a number names a material.
        for (link in listOf(StubServer.defaultUrl(), "${StubServer.defaultUrl()}materials/new/view")) {
            val app = AppDriver.launchSignedIn(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            app.waitFor("the main screen after $link") { app.top() is PrimaryScreen }
        }
    }

    /**
     * instrumentedPackages lets Robolectric swap RootBeer's code for the shadow below, so the host
     * JVM's own state cannot make the device look rooted.
     */
    @Test
    @Config(instrumentedPackages = ["com.scottyab.rootbeer"], shadows = [NotRootedDevice::class])
    fun startShowsTheClosingNoticeAndChecksForUpdates() {
        val app = AppDriver.launch()
        app.settle(1_000)
        val texts = app.dialogTexts()
        assertTrue(texts.toString(), texts.contains(string(R.string.project_closing_title)))
        assertFalse(texts.contains(string(R.string.error_has_root)))
        assertFalse("no rating prompt on a fresh install", texts.contains(string(R.string.feedback_dialog_title)))
        // the update check answers no update: nothing is started and the app stays
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        assertFalse(app.activity.isFinishing)
    }

    /** A device on which no root check finds anything. */
    @Implements(RootBeer::class)
    class NotRootedDevice {
        /**
         * Stands in for RootBeer.isRooted in this test only.
         */
        @Implementation
        fun isRooted() = false
    }

    @Test
    fun rootedDeviceGetsABlockingDialogThatClosesTheApp() {
        // Build tags containing test-keys are one of the signs RootBeer treats as a rooted device.
        ShadowBuild.setTags("test-keys")
        val app = AppDriver.launch()
        app.settle()
        // The root dialog takes the place of the closing notice.
        assertFalse(app.dialogTexts().contains(string(R.string.project_closing_title)))
        app.dialogWith(string(R.string.error_has_root)).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.settle()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun failedLoadShowsAPlaceholderAndRepeatReloads() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        // Kept so that the connection can be restored before the retry.
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        // Signs in while the network is still up, so the launch below finds a stored session.
        usedBefore()
        // With no active network info the app sees itself as offline.
        connectivity.setActiveNetworkInfo(null)
        val app = AppDriver.launch()
        app.waitFor("the main screen") { app.top() is PrimaryScreen }
        app.clickTab(R.id.menu_bn_knowledge_center)
        app.waitFor("the offline placeholder") { app.page() == 1 && app.shows(string(R.string.placeholder_view_no_internet_connection)) }
        assertFalse(app.shows(firstMaterialName()))

        connectivity.setActiveNetworkInfo(network)
        // single() fails if no placeholder or more than one is on screen.
        app.allViews(R.id.placeholderView).single().findViewById<View>(R.id.repeatButton).performClick()
        app.waitFor("the materials") { app.shows(firstMaterialName()) && !app.onScreen(R.id.placeholderView) }
    }

    /** Stores the state three days of use and enough viewed materials leave behind, then answers the rating prompt. */
    private fun answerRatingPrompt(button: Int): AppDriver {
        // Lets the store link that the positive answer opens resolve to an activity.
        installBrowser()
        // The start time lies one minute past PERIOD and the view count equals MAX_COUNT; commit
        // writes synchronously, so the values are stored before the launch reads them.
        StandAloneContext.koinContext.get<SharedPreferences>("feedback_pref").edit()
            .putLong(FeedbackGateway.START_TIMESTAMP_KEY, System.currentTimeMillis() - IsFeedbackRequiredInteractor.PERIOD - 60_000)
            .putInt(FeedbackGateway.VIEWED_MATERIALS_COUNT_KEY, IsFeedbackRequiredInteractor.MAX_COUNT)
            .commit()
        val app = AppDriver.launchSignedIn()
        app.waitFor("the rating prompt") { app.dialogTexts().contains(string(R.string.feedback_dialog_title)) }
        app.dialogWith(string(R.string.feedback_dialog_title)).getButton(button).performClick()
        app.settle()
        return app
    }

    /**
     * A getter, so each access resolves whatever instance Koin holds at that moment.
     */
    private val feedbackGateway get() = StandAloneContext.koinContext.get<FeedbackGateway>()

    @Test
    fun ratingLikeOpensTheStorePageAndIsRemembered() {
        val app = answerRatingPrompt(DialogInterface.BUTTON_POSITIVE)
        // Drains every started activity until none is left, so the store intent is found wherever
        // it falls in the order.
        val started = generateSequence { shadowOf(app.activity).nextStartedActivity }.toList()
        // The link must point to the store site and end with the app's own package name.
        assertTrue(started.toString(), started.any { it.data.toString().contains("play.google.com") && it.data.toString().endsWith(app.activity.packageName) })
        assertTrue(feedbackGateway.isFeedbackSentObservable().blockingFirst())
        assertFalse(StandAloneContext.koinContext.get<IsFeedbackRequiredInteractor>().execute().blockingFirst())
    }

    @Test
    fun ratingImproveOpensTheFeedbackScreen() {
        val app = answerRatingPrompt(DialogInterface.BUTTON_NEGATIVE)
        app.waitFor("the feedback screen") { app.top() is FeedbackScreen && app.shows(string(R.string.screen_feedback_improve_title)) }
    }

    @Test
    fun ratingCancelStartsCountingAgain() {
        val app = answerRatingPrompt(DialogInterface.BUTTON_NEUTRAL)
        // The neutral answer resets the viewed count to zero and restarts the period, but does not
        // mark feedback as sent.
        assertEquals(0, feedbackGateway.getMaterialsCountObservable().blockingFirst())
        assertFalse(feedbackGateway.isFeedbackSentObservable().blockingFirst())
        assertTrue(feedbackGateway.getMillisSinceStartObservable().blockingFirst() < IsFeedbackRequiredInteractor.PERIOD)
        assertFalse(StandAloneContext.koinContext.get<IsFeedbackRequiredInteractor>().execute().blockingFirst())
        assertTrue(app.top() is PrimaryScreen)
    }

    /**
     * The showcase attaches as a direct child of the decor view, so only that one level is
     * searched.
     */
    private fun AppDriver.showcase() = (root() as ViewGroup).let { decor ->
        (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<MaterialShowcaseView>().firstOrNull()
    }

    @Test
    fun filterHintIsShownOnceAndRemembered() {
        val app = launchOnKnowledge()
        app.waitFor("the filter hint") { app.showcase() != null }
        val hint = app.showcase()!!
        assertTrue(app.texts(hint).contains(string(R.string.screen_knowledge_showcase_title)))

        // Both events share one timestamp; the down and up pair taps the hint, which dismisses it.
        val now = SystemClock.uptimeMillis()
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        app.settle()
        assertNull(app.showcase())

        app.clickTab(R.id.menu_bn_home)
        app.clickTab(R.id.menu_bn_knowledge_center)
        // Leaves time for a hint that might be shown again after the return to the knowledge tab.
        app.settle(1_500)
        assertEquals(1, app.page())
        assertNull("a hint seen once is not shown again", app.showcase())
    }
}

/** Helpers of SignInTest and MainScreenTest. */
internal object MainScreenDriver {
    /**
     * Only the activity's root router is read, so a controller inside a child router is never
     * returned; an empty backstack gives null.
     */
    fun AppDriver.top() = activity.router.backstack.lastOrNull()?.controller()

    /** The views with [id] in the activity's window that are on screen now. */
    fun AppDriver.allViews(id: Int, view: View = root()): List<View> = when {
        // A view that is not shown or has no visible area drops its whole subtree, so a
        // placeholder inside a hidden container counts as absent.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        else -> listOf(view).filter { it.id == id } +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(id, group.getChildAt(it)) } } ?: emptyList())
    }

    fun AppDriver.onScreen(id: Int) = allViews(id).isNotEmpty()

    fun AppDriver.clickTab(itemId: Int) {
        // Clicks the menu item's own view, as a user tap would, then lets the resulting work
        // settle.
        view<BottomNavigationView>(R.id.bottomNavigationView).findViewById<View>(itemId).performClick()
        settle()
    }

    /**
     * ShadowDialog remembers every dialog ever shown, so dismissed ones are filtered out with
     * isShowing.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.filterIsInstance<AlertDialog>()

    fun AppDriver.dialogTexts() = shownDialogs().flatMap { texts(it.window!!.decorView) }

    /**
     * With several matches the one shown last wins; the error lists every shown text to aid
     * diagnosis.
     */
    fun AppDriver.dialogWith(text: String) = shownDialogs().lastOrNull { dialog -> texts(dialog.window!!.decorView).any { it.contains(text) } }
        ?: error("No dialog shows $text; dialogs show ${dialogTexts()}")

    /** The first material the server lists. */
    fun firstMaterialName() = (AppDriver.server.catalog.resources("activities").first()["attributes"] as Map<*, *>)["name"].toString()

    /** A browser on the device, so that the app's links (which check that something opens them) open. */
    fun installBrowser() {
        // The component exists only in the shadow package manager; nothing is ever run for it.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
    }

    /** A user who signed in and used the app before (the tokens and the user are stored); that activity is closed. */
    fun usedBefore() = AppDriver.launchSignedIn().run {
        waitFor("the main screen") { top() is PrimaryScreen && shows(firstMaterialName()) }
        // Ends the activity's lifecycle, so the next launch builds a new activity from stored
        // state.
        controller.pause().stop().destroy()
        // Keeps the function's result Unit instead of the value of the last call.
        Unit
    }

    /** Errors that end the app's process on a device: RxJava hands undeliverable errors to the uncaught-exception handler. */
    private val crashes: MutableList<Throwable> = Collections.synchronizedList(ArrayList())
    /**
     * Records the error instead of letting it end the process.
     */
    private val recordCrash = Thread.UncaughtExceptionHandler { _, e -> crashes += e }

    fun watchCrashes() {
        crashes.clear()
        // The test thread's own handler catches errors thrown on the main looper, and the default
        // covers every other thread without a handler of its own.
        Thread.currentThread().uncaughtExceptionHandler = recordCrash
        Thread.setDefaultUncaughtExceptionHandler(recordCrash)
    }

    fun assertNoCrash() {
        // The handlers are removed before asserting, so a failure here does not leave them in
        // place for later tests.
        Thread.currentThread().uncaughtExceptionHandler = null
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertTrue("The app crashed: $crashes", crashes.isEmpty())
    }
}
