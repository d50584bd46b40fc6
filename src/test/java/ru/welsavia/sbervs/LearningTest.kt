/*
 * Tests the learning center and program pages under Robolectric. It covers the active and passed
 * program pages, links checked through assertOpensWithToken, what those links do while no access
 * token is stored, and a program page's contact and address rows. Expected program names come from
 * the server's catalog, read in catalog order.
 */
package ru.welsavia.sbervs

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext.koinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.welsavia.sbervs.domain.program.AddProgramUrlInteractor
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.ui.OpenProgram
import ru.welsavia.sbervs.ui.learning.LearningCenterScreen
import ru.welsavia.sbervs.ui.learning.programs.ProgramsScreen
import ru.welsavia.sbervs.ui.map.MapScreen
import ru.welsavia.sbervs.ui.program.ProgramScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LearningTest {

    private val s = MaterialScreens
    /**
     * Reading AppDriver.server starts the in-process server when none runs and fails when
     * startIfNotRunning returns null. This happens as each test instance is created.
     */
    private val server = AppDriver.server

    @Test
    fun programsByStatusOpenThroughTokenLoginAndOneCanBeAdded() {
        val app = s.launchToKnowledge()
        s.installBrowser()
        s.tab(app, R.id.menu_bn_learning_center)
        val tabs = app.view<TabLayout>(R.id.tabLayout)
        // Tab titles live in each tab's custom view, so they are read from its tabTitle text.
        assertEquals(listOf("Текущие", "Пройденные"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabTitle).text.toString() })
        app.waitFor("the active programs") { app.shows("Цифровая трансформация бизнеса") && app.shows("Аналитика данных для руководителей") }
        // A passed program's row is not shown while the active page is on screen.
        assertFalse(app.shows("Основы банковского дела"))
        tabs.getTabAt(1)!!.select()
        app.settle()
        // Selecting the second tab moves the pager to page 1.
        assertEquals(1, s.find<LearningCenterScreen>(app).view!!.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // Each page lists its own programs; the failed one is on none.
        val names = server.catalog.resources("program_streams").map { (it["attributes"] as Map<*, *>)["name"] }
        // Splits the program pages by whether they list an active program; single then asserts
        // that there is exactly one page of each kind.
        val (active, passed) = s.all(app).filterIsInstance<ProgramsScreen>().partition { "Цифровая трансформация бизнеса" in s.rowTexts(s.list(it)) }
        // The filter drops row texts that are not program names, so the comparison checks which
        // programs a page lists and in what order. The first two catalog names belong on the
        // active page, and the third and fourth on the passed page.
        assertEquals(names.subList(0, 2), s.rowTexts(s.list(active.single())).filter { it in names })
        assertEquals(names.subList(2, 4), s.rowTexts(s.list(passed.single())).filter { it in names })

        s.clickRow(app, s.list(passed.single()), "Основы банковского дела")
        // The passed program's row opens its view page on the server.
        s.assertOpensWithToken(app, "${server.url}programs/203/view")
        tabs.getTabAt(0)!!.select()
        app.settle()
        active.single().view!!.findViewById<View>(R.id.addProgramsFab).performClick()
        s.assertOpensWithToken(app, AddProgramUrlInteractor.PROGRAM_URL)
    }

    @Test
    fun programLinksThatCannotBeMadeLeaveLaterTapsWorking() {
        val app = s.launchToKnowledge()
        s.installBrowser()
        s.tab(app, R.id.menu_bn_learning_center)
        app.waitFor("the active programs") { app.shows("Цифровая трансформация бизнеса") }
        val screen = s.all(app).filterIsInstance<ProgramsScreen>().first { "Цифровая трансформация бизнеса" in s.rowTexts(s.list(it)) }
        val add = screen.view!!.findViewById<View>(R.id.addProgramsFab)
        val storage = koinContext.get<AuthStateStorage>()
        val token = storage.accessToken
        // Drains the activities already started, so the assertNull below sees only what the two
        // taps start.
        val started = shadowOf(RuntimeEnvironment.getApplication())
        while (started.nextStartedActivity != null) continue
        // No token to give the links their auth headers: these taps open nothing.
        storage.accessToken = null
        s.clickRow(app, s.list(screen), "Цифровая трансформация бизнеса")
        add.performClick()
        app.settle()
        assertNull(started.nextStartedActivity)
        // With the token restored, the same row and button open their pages, so the failed taps
        // left nothing that blocks later ones.
        storage.accessToken = token
        s.clickRow(app, s.list(screen), "Цифровая трансформация бизнеса")
        s.assertOpensWithToken(app, "${server.url}programs/201/view")
        add.performClick()
        s.assertOpensWithToken(app, AddProgramUrlInteractor.PROGRAM_URL)
    }

    @Test
    fun programPageOpensItsAddressOnTheMap() {
        val app = s.launchToKnowledge()
        // Opens program 201's page directly through the activity's navigation handler rather than
        // through the list.
        app.activity.handleNavigationMessage(OpenProgram(201))
        app.settle()
        val list = s.list(s.top(app) as ProgramScreen)
        assertTrue(s.rowTexts(list).containsAll(listOf("Большой заголовок", "Петров Иван", "Московский пр 1-3")))
        // No mail app here: the page says it cannot open it.
        s.row(list, "petrov@corp.example").findViewById<TextView>(R.id.emailText).performClick()
        app.settle()
        assertEquals(app.activity.getString(R.string.screen_auth_program_screen_error_with_intent), ShadowToast.getTextOfLatestToast())
        // Tapping the address row opens the map screen.
        s.clickRow(app, list, "Московский пр 1-3")
        app.waitFor("the map") { s.top(app) is MapScreen && app.shows(app.activity.getString(R.string.screen_map_map)) }
        // Without Google Play services the map never becomes ready here, so the test gives the
        // screen's model the ready signal itself: the address is looked up through the geocoder,
        // which knows no addresses under Robolectric.
        (s.top(app) as MapScreen).presentationModel.ready.consumer.accept(Unit)
        // Passes once the map screen reports in a toast that the address was not found.
        app.waitFor("the lookup's answer") { ShadowToast.getTextOfLatestToast() == app.activity.getString(R.string.screen_map_place_not_found) }
    }
}
