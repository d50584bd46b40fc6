/*
 * Shows a toolbar over a two-page pager where each page hosts its own Conductor router rooted at a
 * ProgramsScreen for one program status. The presentation model is resolved by hand from the
 * standalone Koin context, using Koin's resolution stack to detect cycles. onInitView sets the
 * retain mode before the base setup, then attaches the pager adapter and gives each tab a custom
 * title view filled from the adapter's page titles. Page positions come from PageType and also
 * index ProgramStatus, so the two enums' order must agree.
 */
package ru.welsavia.sbervs.ui.learning

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout

import kotlin.reflect.KClass

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.program.ProgramStatus
import ru.welsavia.sbervs.extension.setRoot
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.learning.programs.ProgramsScreen

class LearningCenterScreen : Screen<LearningCenterPm>() {

    override val screenLayout = R.layout.screen_learning

    // Resolves the presentation model from the standalone Koin context
    override fun providePresentationModel(): LearningCenterPm {
        val koinContext = StandAloneContext.koinContext
        val name = ""
        val clazz: KClass<LearningCenterPm> = LearningCenterPm::class
        Koin.logger.log("Resolving $clazz")
        // Finding the class already on the stack means resolution re-entered itself for this type,
        // so it fails instead of recursing.
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        koinContext.resolutionStack.add(clazz)
        // Because name is empty, the lookup is always by class here.
        val definition = if (name.isEmpty()) {
            koinContext.beanRegistry.searchAll(clazz)
        } else {
            koinContext.beanRegistry.searchByName(name)
        }
        val instance = koinContext.instanceFactory.retrieveInstance<LearningCenterPm>(definition)
        Koin.logger.log("Got instance  $instance")
        // The popped head must be this class; a mismatch means the stack is out of order, so it is
        // cleared before throwing.
        val head = koinContext.resolutionStack.pop()
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        return instance
    }

    private val pagerAdapter = object : RouterPagerAdapter(this) {
        override fun getCount() = PageType.values().size

        override fun configureRouter(router: Router, position: Int) {
            // configureRouter can run again for a router that already has a root, and this check
            // keeps that existing stack instead of replacing it.
            if (!router.hasRootController()) {
                // Page 0 gets the first ProgramStatus and page 1 the second.
                router.setRoot(ProgramsScreen.newInstance(ProgramStatus.values()[position]))
            }
        }

        // Titles are null while the controller has no context.
        override fun getPageTitle(position: Int): CharSequence? = when (position) {
            PageType.ACTIVE.position -> context?.getString(R.string.learning_center_active_programs)
            PageType.PASSED.position -> context?.getString(R.string.learning_center_passed_programs)
            else -> null
        }
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        super.onInitView(view, savedViewState)
        view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_learning_center)

        with(view) {
            val viewPager = findViewById<ViewPager>(R.id.viewPager)
            // With two page types the limit is 1, so both pages stay created.
            viewPager.offscreenPageLimit = PageType.values().size - 1
            viewPager.adapter = pagerAdapter

            // Runs after the adapter is set, since setupWithViewPager builds its tabs from that
            // adapter.
            initTabs(findViewById(R.id.viewPager), findViewById(R.id.tabLayout))
        }
    }

    private fun initTabs(viewPager: ViewPager, tabs: TabLayout) {
        tabs.setupWithViewPager(viewPager)
        // One tab exists per page, so tabCount is 2 here.
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)
                ?.apply {
                    setCustomView(R.layout.item_tab_program_status)
                    customView
                        ?.findViewById<TextView>(R.id.tabTitle)
                        ?.text = pagerAdapter.getPageTitle(i)
                }
        }
    }

    override fun onBindPresentationModel(view: View, pm: LearningCenterPm) {}

    /**
     * position must match the index used for titles and for picking ProgramStatus.
     */
    enum class PageType(val position: Int) {
        ACTIVE(0),
        PASSED(1)
    }
}
