/*
 * Hosts four tab screens in a ViewPager, each page with its own Conductor router, and keeps the
 * shown page in step with the model's page state. setPage pushes a position into the model. The
 * binding then moves the pager without animation and notifies the page's top controller if it is
 * an OnScreenSelectedListener. The floating action button used for the circular reveal comes from
 * the top controller of the current page.
 */
package ru.welsavia.sbervs.ui.main

import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import kotlinx.android.synthetic.main.screen_primary.view.viewPager
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.extension.getCurrentController
import ru.welsavia.sbervs.extension.setRoot
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.filter.CircularRevealController
import ru.welsavia.sbervs.ui.home.HomeScreen
import ru.welsavia.sbervs.ui.knowledge.KnowledgeCenterScreen
import ru.welsavia.sbervs.ui.learning.LearningCenterScreen
import ru.welsavia.sbervs.ui.profile.ProfileScreen

class PrimaryScreen : Screen<PrimaryPm>(), CircularRevealController {

    companion object {
        const val PAGE_HOME = 0
        const val PAGE_KNOWLEDGE = 1
        const val PAGE_LEARNING = 2
        const val PAGE_PROFILE = 3

        const val PAGE_COUNT = 4
        /**
         * Equals 3, so with four pages every page other than the visible one stays alive and none
         * is torn down on swipe.
         */
        const val OFFSCREEN_PAGE_LIMIT = PAGE_COUNT - 1
    }

    private val pageAdapter = object : RouterPagerAdapter(this) {
        override fun configureRouter(router: Router, position: Int) {
            // A router the pager hands back may already hold a stack, for example after state
            // restore, and setting the root only when it is empty keeps that stack. Positions
            // outside 0..3 leave the router empty.
            if (!router.hasRootController()) {
                when (position) {
                    PAGE_HOME -> router.setRoot(HomeScreen())
                    PAGE_KNOWLEDGE -> router.setRoot(KnowledgeCenterScreen())
                    PAGE_LEARNING -> router.setRoot(LearningCenterScreen())
                    PAGE_PROFILE -> router.setRoot(ProfileScreen())
                }
            }
        }

        override fun getCount(): Int = PAGE_COUNT
    }

    override val screenLayout = R.layout.screen_primary

    override fun providePresentationModel(): PrimaryPm = StandAloneContext.koinContext.get()

    override fun onInitView(view: View, savedViewState: Bundle?) {
        // Set before super.onInitView so the view, and with it the pager's child routers, is kept
        // when the controller detaches.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH

        super.onInitView(view, savedViewState)

        view.viewPager.run {
            offscreenPageLimit = OFFSCREEN_PAGE_LIMIT
            adapter = pageAdapter
        }
    }

    override fun onBindPresentationModel(view: View, pm: PrimaryPm) {
        pm.page.observable bindTo { page ->
            view.viewPager.setCurrentItem(page, false)

            // getRouter can return null when that page's router does not exist yet, and the
            // selection callback is then skipped.
            val router = pageAdapter.getRouter(page)
            (router?.getCurrentController() as? OnScreenSelectedListener)?.onScreenSelected()
        }
    }

    override fun getChangeHandler(from: Controller): ControllerChangeHandler {
        return SimpleSwapChangeHandler()
    }

    override val floatingActionButton: View get() {
        // The current page's top screen must implement CircularRevealController, or the cast
        // throws.
        val router = pageAdapter.getRouter(presentationModel.page.value)!!
        return (router.getCurrentController() as CircularRevealController).floatingActionButton
    }

    override val container: View get() = view!!

    fun setPage(position: Int) {
        presentationModel.setPage.consumer.accept(position)
    }

    fun currentPage(): Int {
        return presentationModel.page.value
    }
}
