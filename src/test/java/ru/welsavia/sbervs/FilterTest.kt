/*
 * Tests the knowledge list's filter through its real screens under Robolectric. Each test launches
 * the app at the knowledge list, opens the filter and works its checkboxes, tag pickers, toolbar
 * and dialogs, then checks what they show and which titles the list keeps. Screen changes run on
 * the main looper, so the helpers wait on the top screen or its rows instead of reading them right
 * after a click.
 */
package ru.welsavia.sbervs

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.welsavia.sbervs.ui.filter.FilterScreen
import ru.welsavia.sbervs.ui.filtertags.FilterTagsScreen
import ru.welsavia.sbervs.ui.knowledge.KnowledgeCenterScreen
import ru.welsavia.sbervs.ui.main.PrimaryScreen

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterTest {

    private val s = MaterialScreens

    /** Each tag row's title with whether its check mark shows. */
    private fun checks(rv: RecyclerView) = s.rows(rv).associate { (row, _) ->
        row.findViewById<TextView>(R.id.tagTitle).text.toString() to (row.findViewById<View>(R.id.tagCheck).visibility == View.VISIBLE)
    }

    /** The tags the filter screen shows in the projects or categories list. */
    private fun chips(app: AppDriver, list: Int) = s.rowTexts(s.top(app).view!!.findViewById(list))

    private fun openFilter(app: AppDriver) {
        app.click(R.id.filterButton)
        app.waitFor("the filter") { s.top(app) is FilterScreen }
    }

    /**
     * Waits until the picker is on top and lists first, so its rows have loaded before the caller
     * reads their check marks.
     */
    private fun openTags(app: AppDriver, button: Int, first: String): RecyclerView {
        app.click(button)
        app.waitFor("the tags") { s.top(app) is FilterTagsScreen && first in s.rowTexts(s.list(s.top(app))) }
        return s.list(s.top(app))
    }

    /**
     * Passes only once the app is back on PrimaryScreen and the knowledge list shows exactly these
     * titles, in this order.
     */
    private fun assertListed(app: AppDriver, vararg titles: String) =
        app.waitFor("the list of ${titles.toList()}") { s.top(app) is PrimaryScreen && s.titles(s.find<KnowledgeCenterScreen>(app)) == titles.toList() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun typeAndCategoriesNarrowTheKnowledgeList() {
        val app = s.launchToKnowledge()
        openFilter(app)
        app.click(R.id.bookCheckBox)
        val tags = openTags(app, R.id.selectCategoriesButton, "Менеджмент")
        // Every row starts checked, the select-all row included.
        assertTrue("all chosen at first", checks(tags).values.all { it })
        assertFalse("a grandchild category is left out", "Машинное обучение" in checks(tags))
        s.clickRow(app, tags, "Выбрать все")
        // When all rows are chosen, the select-all row clears every row, itself too.
        assertTrue(checks(tags).values.none { it })
        s.clickRow(app, tags, "Менеджмент")
        // Choosing a parent also checks its two children.
        assertEquals(setOf("Менеджмент", "Управление проектами", "Лидерство"), checks(tags).filterValues { it }.keys)
        s.back(app)
        // The filter screen then shows only the parent as the chosen category.
        app.waitFor("the chosen category") { s.top(app) is FilterScreen && chips(app, R.id.categoriesRecyclerView) == listOf("Менеджмент") }
        app.click(R.id.applyButton)
        assertListed(app, "Основы управления проектами", "Семь навыков высокоэффективных людей")
    }

    @Test
    fun projectsPickerHidesExcludedProjectsAndWantsOneChosen() {
        val app = s.launchToKnowledge()
        openFilter(app)
        val tags = openTags(app, R.id.selectProjectsButton, "Школа данных")
        // The list is exact and starts with select-all, so any project outside these four is left
        // out of the picker.
        assertEquals(listOf("Выбрать все", "Школа данных", "Цифровая академия", "Школа лидеров", "Английский для работы"), checks(tags).keys.toList())
        s.clickRow(app, tags, "Выбрать все")
        s.back(app)
        // With nothing chosen, going back shows this error instead of leaving the picker.
        assertEquals(app.activity.getString(R.string.screen_filter_select_tag_error), app.texts(dialog().window!!.decorView).first())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.settle()
        // The OK button only closed the dialog: the picker is still open, and its list still takes
        // taps.
        s.clickRow(app, tags, "Школа лидеров")
        s.back(app)
        app.waitFor("the chosen project") { s.top(app) is FilterScreen && chips(app, R.id.projectRecyclerView) == listOf("Школа лидеров") }
        app.click(R.id.applyButton)
        assertListed(app, "Основы управления проектами", "Лидерство в команде", "Культура обратной связи", "Лидерство: подборка")
    }

    @Test
    fun clearShowsOnlyWhileTheFiltersDifferFromTheDefault() {
        val app = s.launchToKnowledge()
        openFilter(app)
        val toolbar = s.top(app).view!!.findViewById<Toolbar>(R.id.toolbar)
        // Reads the clear action's visibility from the toolbar each time it is called.
        fun clearShown() = toolbar.findViewById<View>(R.id.menu_clear).visibility == View.VISIBLE
        assertFalse("nothing to clear", clearShown())
        app.click(R.id.videoCheckBox)
        assertTrue("the video filter can be cleared", clearShown())
        // Runs the menu action as a tap on it would.
        toolbar.menu.performIdentifierAction(R.id.menu_clear, 0)
        app.settle()
        assertFalse(app.view<CheckBox>(R.id.videoCheckBox).isChecked)
        assertFalse("cleared", clearShown())
    }

    @Test
    fun theFilterLetsGoOfItsListsWhenAnotherScreenReplacesItsView() {
        val app = s.launchToKnowledge()
        openFilter(app)
        val filter = s.top(app)
        // Captured before the filter's view goes, so the same adapter objects can be checked after
        // the view is destroyed and rebuilt.
        val adapters = listOf(R.id.projectRecyclerView, R.id.categoriesRecyclerView).map { filter.view!!.findViewById<RecyclerView>(it).adapter!! }
        openTags(app, R.id.selectProjectsButton, "Школа данных")
        app.waitFor("the filter's view destroyed") { filter.view == null }
        // hasObservers is false once no RecyclerView holds the adapter, since a RecyclerView
        // registers an observer on the adapter it is given.
        assertTrue("no list of the old view observes the tags", adapters.none { it.hasObservers() })
        s.back(app)
        app.waitFor("the filter again") { s.top(app) is FilterScreen }
        // The rebuilt view's lists take the same adapter objects again.
        assertTrue(adapters.all { it.hasObservers() })
    }

    @Test
    fun leavingTheFilterWithChangesAsksBeforeDiscardingThem() {
        val app = s.launchToKnowledge()
        val all = s.titles(s.find<KnowledgeCenterScreen>(app))
        openFilter(app)
        s.back(app)
        assertTrue("no changes: leaves at once", s.top(app) is PrimaryScreen)
        openFilter(app)
        app.click(R.id.videoCheckBox)
        s.back(app)
        assertEquals(app.activity.getString(R.string.screen_filter_cancel_changes), app.texts(dialog().window!!.decorView).first())
        // The negative button keeps the user on the filter with the change still in place.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.settle()
        assertTrue(s.top(app) is FilterScreen && app.view<CheckBox>(R.id.videoCheckBox).isChecked)
        s.back(app)
        // The positive button leaves the filter and drops the change.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.settle()
        assertTrue(s.top(app) is PrimaryScreen)
        openFilter(app)
        assertFalse("the change was discarded", app.view<CheckBox>(R.id.videoCheckBox).isChecked)
        // The list is back to every title it showed before the filter was opened.
        assertEquals(all, s.titles(s.find<KnowledgeCenterScreen>(app)))
    }
}
