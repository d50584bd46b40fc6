/*
 * MaterialScreens finds controllers across the whole Conductor router tree, reads the materials
 * and shown texts of RecyclerView lists, switches tabs, presses back and checks the browser intent
 * the app starts. MaterialsTest drives the app against the stub server's catalog with it: home's
 * recent and downloaded lists, paging and search in the knowledge list, two paginator cases where
 * a search fails or a filter reload cuts a page load short, selection navigation, and opening an
 * article and the in-app browser. Tests launch through AppDriver, then alternate an action with
 * settle or a waitFor poll until the screen matches. Koin gateways and the downloads DAO seed data
 * or take the auth token away directly.
 */
package ru.welsavia.sbervs

import android.content.Context
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.provider.Browser
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext.koinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.MainScreenDriver.dialogTexts
import ru.welsavia.sbervs.database.downloads.Download
import ru.welsavia.sbervs.database.downloads.DownloadsDao
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.ui.OpenBrowserScreen
import ru.welsavia.sbervs.ui.article.ArticleScreen
import ru.welsavia.sbervs.ui.browser.BrowserScreen
import ru.welsavia.sbervs.ui.common.BasePaginationAdapter
import ru.welsavia.sbervs.ui.knowledge.KnowledgeCenterScreen
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsScreen
import ru.welsavia.sbervs.ui.main.PrimaryScreen
import ru.welsavia.sbervs.ui.selection.SelectionScreen

/** Reads and drives the app's screens and lists for MaterialsTest, FilterTest and LearningTest. */
internal object MaterialScreens {
    /** Every controller of the activity's router and, depth first, of their child routers (tabs, pages). */
    fun all(app: AppDriver): List<Controller> {
        // Lists the controller itself, then each controller in the backstack of each of its child
        // routers, so a parent always comes before its children.
        fun walk(c: Controller): List<Controller> = listOf(c) + c.childRouters.flatMap { r -> r.backstack.flatMap { walk(it.controller()) } }
        return app.activity.router.backstack.flatMap { walk(it.controller()) }
    }

    /**
     * Unlike MainScreenDriver's top, this throws when the backstack is empty.
     */
    fun top(app: AppDriver): Controller = app.activity.router.backstack.last().controller()

    /**
     * Takes the last match in walk order, which is the most nested or most recently pushed; throws
     * if there is none.
     */
    inline fun <reified T : Controller> find(app: AppDriver): T = all(app).filterIsInstance<T>().last()

    /**
     * view!! throws when the controller has no view, for example before it is attached.
     */
    fun list(screen: Controller): RecyclerView = screen.view!!.findViewById(R.id.recyclerView)

    fun knowledgeList(app: AppDriver) = list(find<KnowledgeCenterScreen>(app))

    /** The titles of the materials a paged list holds. */
    fun titles(screen: Controller) = (list(screen).adapter as BasePaginationAdapter<*, *>).getItems().map { (it as Material).title }

    /** Lays [rv] out tall enough for every row, then gives each row with its shown texts. */
    fun rows(rv: RecyclerView): List<Pair<View, List<String>>> {
        // Falls back to 480 px when the list has not been laid out yet and reports zero width.
        val width = rv.width.takeIf { it > 0 } ?: 480
        // An exact height of 20 000 px makes the RecyclerView bind every row that fits there, not
        // only those a device screen would show.
        rv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, width, 20_000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { it to texts(it) }
    }

    fun rowTexts(rv: RecyclerView) = rows(rv).flatMap { it.second }

    /**
     * The match is exact equality with one of a row's texts, not a substring.
     */
    fun row(rv: RecyclerView, text: String) = rows(rv).firstOrNull { (_, texts) -> text in texts }?.first ?: error("No row '$text' in ${rowTexts(rv)}")

    fun clickRow(app: AppDriver, rv: RecyclerView, text: String) {
        row(rv, text).performClick()
        app.settle()
    }

    /**
     * INVISIBLE and GONE views are both skipped together with their children, and blank texts are
     * dropped; an EditText is a TextView, so its content counts.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun tab(app: AppDriver, itemId: Int) {
        // Sets the selection directly instead of tapping the item view as MainScreenDriver's
        // clickTab does.
        app.activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = itemId
        app.settle()
    }

    fun back(app: AppDriver) {
        app.activity.onBackPressed()
        app.settle()
    }

    /** Signs in, launches, and waits for the knowledge list (an empty home leads there). */
    fun launchToKnowledge(): AppDriver = AppDriver.launchSignedIn().apply {
        // At least ten titles means the first page has loaded, not only that the tab has switched.
        waitFor("the knowledge list") { all(this).any { it is PrimaryScreen && it.currentPage() == 1 } &&
                all(this).any { it is KnowledgeCenterScreen && titles(it).size >= 10 } }
    }

    /** Lets a browser app answer the app's custom-tab intents. */
    fun installBrowser() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); addDataScheme("https")
            })
        }
    }

    /** Waits for the app to open [target] in the browser through the token-login page, with the bearer token in Browser.EXTRA_HEADERS. */
    fun assertOpensWithToken(app: AppDriver, target: String) {
        // Each poll drains every started activity and keeps the last one; when nothing new
        // arrived, the intent found on an earlier poll is kept.
        var intent: Intent? = null
        app.waitFor("the browser opened") {
            intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.lastOrNull() ?: intent
            intent != null
        }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // The target is expected as it stands, without URL encoding.
        assertEquals("${AppDriver.server.url}auth/token-login/?next=$target", intent!!.dataString)
        // Read after the browser has opened, so the header is compared with the token stored at
        // that moment.
        val token = koinContext.get<AuthStateStorage>().accessToken
        assertEquals("Bearer $token", intent!!.getBundleExtra(Browser.EXTRA_HEADERS)!!.getString("Authorization"))
    }
}

/**
 * Unlike MainScreenTest, these tests install no uncaught-exception recorder.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaterialsTest {

    private val server = AppDriver.server
    private val s = MaterialScreens

    @Test
    fun homeListsRecentAndSavedMaterialsWithTheirAllLists() {
        // A var, since the test relaunches the app halfway through.
        var app = s.launchToKnowledge()
        // Nothing recent or saved yet: home handed over to the Knowledge tab.
        assertEquals(R.id.menu_bn_knowledge_center, app.activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
        // Opening the selection makes it a recent material, which Home lists after the relaunch.
        s.clickRow(app, s.knowledgeList(app), "Старт в аналитике")
        app.waitFor("the selection") { s.top(app) is SelectionScreen && app.shows("Подборка материалов") }
        s.back(app)
        // A finished download of material 101, as the download manager leaves it.
        val materials = koinContext.get<MaterialsGateway>()
        // !! throws if the gateway has no material 101.
        val json = materials.materialToJson(materials.getMaterial(101)!!)
        Completable.fromAction {
            // blockingAwait keeps the test thread waiting until the row has been written on the io
            // scheduler, before the activity is destroyed.
            koinContext.get<DownloadsDao>().insertOrUpdateDownload(Download(1, 42, 101, MaterialSourceType.BOOK, DownloadState.DOWNLOADED, 1, json))
        }.subscribeOn(Schedulers.io()).blockingAwait()
        app.controller.pause().stop().destroy()

        // A plain launch; the session comes from the stored tokens.
        app = AppDriver.launch()
        val saved = app.view<RecyclerView>(R.id.savedMaterialsRecyclerView)
        app.waitFor("home with both lists") { app.shows("Старт в аналитике") && "Большие данные" in s.rowTexts(saved) }
        assertEquals(0, s.find<PrimaryScreen>(app).currentPage())
        app.click(R.id.allRecentMaterialsButton)
        app.waitFor("all recent materials") { s.top(app) is LocalMaterialsScreen && app.shows("Недавние материалы") && app.shows("Старт в аналитике") }
        s.back(app)
        app.click(R.id.allSavedMaterialsButton)
        app.waitFor("all saved materials") { s.top(app) is LocalMaterialsScreen && app.shows("Скачанные материалы") && app.shows("Большие данные") }
        // Only downloaded materials are listed, so the recent selection is absent.
        assertFalse(app.shows("Старт в аналитике"))
    }

    @Test
    fun knowledgeListPagesOnScrollAndSearchesNameAndDescription() {
        val app = s.launchToKnowledge()
        val screen = s.find<KnowledgeCenterScreen>(app)
        // The server lists all but the link; the app also leaves out the book that has no file.
        val listed = server.catalog.resources("activities").map { (it["attributes"] as Map<*, *>)["name"] } - "Внешний курс" - "Редкое издание"
        app.waitFor("every page") {
            // Scrolling to the last item on each poll makes the paginator request the next page.
            s.list(screen).scrollToPosition(s.list(screen).adapter!!.itemCount - 1)
            app.settle(100)
            s.titles(screen).size >= listed.size
        }
        // Equality also checks that the order matches the server's.
        assertEquals(listed, s.titles(screen))

        app.settle(1_200) // the search skips the box's first value
        app.click(R.id.searchButton)
        val query = app.view<EditText>(R.id.searchQuery)
        query.setText("p")
        app.settle(1_500)
        // Neither the single letter nor the 1.5 s wait changes the list.
        assertEquals("one letter searches nothing", listed.size, s.titles(screen).size)
        query.setText("pandas")
        // The query occurs only in this material's description.
        app.waitFor("the description match") { s.titles(screen) == listOf("Python для анализа данных") }
        query.setText("Excel")
        app.waitFor("the name match") { s.titles(screen) == listOf("Excel: сводные таблицы") }
        app.click(R.id.clearButton)
        app.waitFor("the whole list again") { s.titles(screen).size >= 10 }
    }

    @Test
    fun knowledgeListShowsTheErrorRowWhenASearchFailsAfterTheLastPage() {
        val app = s.launchToKnowledge()
        val screen = s.find<KnowledgeCenterScreen>(app)
        // Read directly from the presentation model to learn when the last page has been reached.
        val paginator = screen.presentationModel.paginator
        val adapter = s.list(screen).adapter!!
        app.settle(1_200) // the search skips the box's first value
        app.click(R.id.searchButton)
        val query = app.view<EditText>(R.id.searchQuery)
        query.setText("Excel")
        app.waitFor("the whole search result") {
            s.list(screen).scrollToPosition(adapter.itemCount - 1)
            app.settle(100)
            s.titles(screen) == listOf("Excel: сводные таблицы") && paginator.itIsAll().blockingFirst()
        }
        // The rows the list has been told of, as the RecyclerView counts them.
        var told = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { told = adapter.itemCount }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
        })
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Cutting the network makes the next search fail.
        shadowOf(manager).setActiveNetworkInfo(null)
        query.setText("pandas")
        app.waitFor("the error row") { adapter.itemCount == 2 }
        assertEquals("the list is told of the error row", adapter.itemCount, told)
    }

    @Test
    fun knowledgeListKeepsPagingAfterAFilterReloadCutsAPageLoadShort() {
        val app = s.launchToKnowledge()
        val screen = s.find<KnowledgeCenterScreen>(app)
        val paginator = screen.presentationModel.paginator
        app.waitFor("no page loading") { !paginator.isLoading().blockingFirst() }
        // A next page is asked for and, before it arrives, a confirmed filter reloads the first page.
        paginator.loadNewPage().accept(Unit)
        // Assigning the same state again still counts as a confirmed filter and reloads the first
        // page while the page request is in flight.
        koinContext.get<FiltersGateway>().apply { confirmedFilterState = confirmedFilterState }
        app.waitFor("the reloaded first page") { !paginator.isReloading().blockingFirst() }
        // Up to 10 s; more than 10 titles shows that a page was appended after the reload.
        app.waitFor("the next page", 10_000) {
            s.list(screen).scrollToPosition(s.list(screen).adapter!!.itemCount - 1)
            app.settle(100)
            s.titles(screen).size > 10
        }
    }

    @Test
    fun selectionShowsItsHeaderAndAllItsMaterials() {
        val app = s.launchToKnowledge()
        s.clickRow(app, s.knowledgeList(app), "Старт в аналитике")
        app.waitFor("the selection") { s.top(app) is SelectionScreen }
        val list = s.list(s.top(app))
        val children = listOf(
            "Большие данные", "Введение в машинное обучение", "Подкаст: данные в банке",
            "Как писать понятные письма", "Визуализация данных", "Python для анализа данных"
        )
        // containsAll ignores order; the selection's own name appears in its header.
        app.waitFor("the selection's materials") { s.rowTexts(list).containsAll(children + "Старт в аналитике") }
        // Going from one material to another replaces the selection, so back returns to the list.
        s.clickRow(app, list, "Как писать понятные письма")
        app.waitFor("the article") { s.top(app) is ArticleScreen }
        s.back(app)
        // Back from the article leads to PrimaryScreen, not the selection.
        assertTrue(s.top(app) is PrimaryScreen)
    }

    @Test
    fun articleOpensItsPageWithTheAuthHeaders() {
        val app = s.launchToKnowledge()
        // Installed before the tap, so the article link resolves to an activity.
        s.installBrowser()
        s.clickRow(app, s.knowledgeList(app), "Как писать понятные письма")
        app.waitFor("the article") { s.top(app) is ArticleScreen && app.shows("Открыть статью") }
        app.click(R.id.openArticleButton)
        // 108 is the article's id in the stub catalog.
        s.assertOpensWithToken(app, "${server.url}materials/108/view")
    }

    @Test
    fun articleLinkThatCannotBeMadeShowsTheErrorAndTheButtonStillOpens() {
        val app = s.launchToKnowledge()
        s.installBrowser()
        s.clickRow(app, s.knowledgeList(app), "Как писать понятные письма")
        app.waitFor("the article") { s.top(app) is ArticleScreen && app.shows("Открыть статью") }
        val storage = koinContext.get<AuthStateStorage>()
        val token = storage.accessToken
        // No token to give the link its auth headers: the tap shows the error.
        storage.accessToken = null
        app.click(R.id.openArticleButton)
        app.waitFor("the error") { app.dialogTexts().contains(app.activity.getString(R.string.error_service_not_available)) }
        // Restoring the token proves that the same button opens the page after the error.
        storage.accessToken = token
        app.click(R.id.openArticleButton)
        s.assertOpensWithToken(app, "${server.url}materials/108/view")
    }

    @Test
    fun browserScreenLoadsThePageAndRetriesWhereItFailed() {
        val app = AppDriver.launchSignedIn()
        val start = "${server.url}materials/108/view"
        val redirected = "${server.url}programs/201/view"
        // Opens the browser screen by message, without going through a list.
        app.activity.handleNavigationMessage(OpenBrowserScreen(start, "Статья"))
        app.settle()
        val screen = (s.top(app) as BrowserScreen).view!!
        val webView = screen.findViewById<WebView>(R.id.webView)
        // The shadow only records loadUrl calls, so page events are sent to the WebViewClient by
        // hand.
        val web = shadowOf(webView)
        assertEquals(start, web.lastLoadedUrl)
        assertTrue(app.shows("Статья"))
        web.webViewClient.onPageStarted(webView, start, null)
        app.settle()
        assertTrue("the loader shows", app.view<View>(R.id.progress).isShown)
        // A redirect, then the page fails: the retry loads the page that failed.
        web.webViewClient.onPageStarted(webView, redirected, null)
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, reported for the redirected page.
        web.webViewClient.onReceivedError(webView, -2, "offline", redirected)
        app.settle()
        app.click(R.id.repeatButton)
        // The retry reloads the page that failed, not the one first opened.
        assertEquals(redirected, web.lastLoadedUrl)
        web.webViewClient.onPageStarted(webView, redirected, null)
        web.webViewClient.onPageFinished(webView, redirected)
        app.settle()
        // A finished load of the failed page hides the placeholder again.
        assertFalse("the placeholder hides", screen.findViewById<View>(R.id.placeholderView).isShown)
    }
}
