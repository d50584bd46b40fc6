/*
 * Drives a filter screen: five material-type checkboxes, project and category tag lists, apply,
 * select and clear controls, and a cancel path, all tied to a FilterPm taken from Koin. onInitView
 * sets up the toolbar and the two tag lists, and on first install queues a two-step showcase.
 * onBindPresentationModel then feeds PM state into the views and passes view clicks to PM
 * consumers. Back and toolbar navigation both send a cancel click, and each showDialog emission
 * opens a yes/no dialog whose positive answer goes back as cancelAcceptClicks.
 */
package ru.welsavia.sbervs.ui.filter

import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.functions.Function5
import kotlinx.android.synthetic.main.screen_filter.view.*
import org.koin.standalone.get
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.common.SimpleDialog
import ru.welsavia.sbervs.ui.filter.adapter.TagAdapter
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * The screen is its own dialog target: showCanceledDialog passes this as targetController, so
 * answers come back through onSimpleDialogResponse.
 */
class FilterScreen : Screen<FilterPm>(), SimpleDialog.ResponseListener {

    companion object {
        /**
         * Passed as the duration argument to CircularRevealChangeHandler in getChangeHandler.
         */
        const val DEFAULT_TRANSITION_DURATION = 400L
    }

    /**
     * Resolved once when the controller is built; initShowcases reads its isFirstInstall flag,
     * defaultConfig and styledButtonListener.
     */
    private val showcaseHelper = get<ShowcaseHelper>()

    override val screenLayout = R.layout.screen_filter

    override fun providePresentationModel() = get<FilterPm>()

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        view.toolbar.setTitle(R.string.screen_filter_title)
        view.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        view.toolbar.inflateMenu(R.menu.filter_menu)

        // Row direction with wrapping lets tags of any width flow left to right and break onto new
        // lines instead of forming a grid.
        view.projectRecyclerView.adapter = projectsAdapter
        view.projectRecyclerView.layoutManager =
            FlexboxLayoutManager(view.projectRecyclerView.context, FlexDirection.ROW, FlexWrap.WRAP)
        view.projectRecyclerView.setHasFixedSize(true)
        view.projectRecyclerView.isNestedScrollingEnabled = false

        view.categoriesRecyclerView.adapter = categoriesAdapter
        view.categoriesRecyclerView.layoutManager =
            FlexboxLayoutManager(view.categoriesRecyclerView.context, FlexDirection.ROW, FlexWrap.WRAP)
        view.categoriesRecyclerView.setHasFixedSize(true)
        view.categoriesRecyclerView.isNestedScrollingEnabled = false

        // Runs after both lists are set up; it returns at once unless this is a first install.
        initShowcases(view)
    }

    /**
     * The adapters live as long as the controller and are reattached to each newly inflated view
     * in onInitView, and detached from it in onDestroyView.
     */
    private val projectsAdapter = TagAdapter()
    private val categoriesAdapter = TagAdapter()

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Setting null detaches the adapter from this RecyclerView, so the controller-lived
        // adapter keeps no link to the discarded view.
        view.projectRecyclerView.adapter = null
        view.categoriesRecyclerView.adapter = null
    }

    override fun handleBack(): Boolean {
        // Cancelling is left to the presentation model rather than closing the screen directly.
        passTo(presentationModel.cancelClicks.consumer)
        // Returning true consumes the back press, so the router does not pop this screen by
        // itself.
        return true
    }

    private fun showCanceledDialog() {
        // resources is non-null only while the controller is attached, so this must run while the
        // screen is shown.
        val message = resources!!.getString(R.string.screen_filter_cancel_changes)
        val firstButton = resources!!.getString(R.string.yes)
        val secondButton = resources!!.getString(R.string.no)

        SimpleDialog.newInstance(
            message = message,
            firstButton = firstButton,
            secondButton = secondButton,
            targetController = this
        )
            .showDialog(router, null)
    }

    /**
     * The tag is ignored because this screen opens only one kind of dialog; a negative answer does
     * nothing and the screen stays open.
     */
    override fun onSimpleDialogResponse(tag: String, isOk: Boolean) {
        if (isOk) {
            passTo(presentationModel.cancelAcceptClicks.consumer)
        }
    }

    /**
     * A circular reveal is used only when arriving from CircularRevealController; any other
     * source falls back to the default handler. The values passed are that controller's
     * floatingActionButton and container, the fixed duration, and the height of its filterButton.
     * `from.view!!` requires the source view to still exist.
     */
    override fun getChangeHandler(from: Controller): ControllerChangeHandler {
        if (from is CircularRevealController) {
            val floatingActionButton = from.floatingActionButton
            val container = from.container
            // The height of filterButton, not its position, is what gets passed as the last
            // argument.
            val centerY = from.view!!.findViewById<FloatingActionButton>(R.id.filterButton).height

            return CircularRevealChangeHandler(floatingActionButton, container, DEFAULT_TRANSITION_DURATION, centerY)
        }
        return super.getChangeHandler(from)
    }

    override fun onBindPresentationModel(view: View, pm: FilterPm) {
        // Each checkbox is bound as a pair with its PM counterpart; the checked observables used
        // further down come from these same PM objects.
        bindTo(pm.bookCheckBox, view.bookCheckBox)
        bindTo(pm.videoCheckBox, view.videoCheckBox)
        bindTo(pm.audioCheckBox, view.audioCheckBox)
        bindTo(pm.articleCheckBox, view.articleCheckBox)
        bindTo(pm.selectionCheckBox, view.selectionCheckBox)
        bindTo(pm.showDialog.observable) { showCanceledDialog() }
        // menu_clear is looked up through the toolbar because the menu was inflated into it in
        // onInitView.
        bindTo(pm.clearButtonVisibility.observable) { visible ->
            view.toolbar.findViewById<View>(R.id.menu_clear).visible(visible)
        }
        bindTo(pm.projectTags.observable) { tags ->
            val descriptionId = if (tags.isEmpty()) {
                R.string.screen_filter_show_from_all_programs
            } else {
                R.string.screen_filter_show_from_current_programs
            }
            view.projectDescription.text = resources!!.getString(descriptionId)
            projectsAdapter.setItems(tags.toList())
        }
        bindTo(pm.categoryTags.observable) { tags ->
            val descriptionId = if (tags.isEmpty()) {
                R.string.screen_filter_show_from_all_categories
            } else {
                R.string.screen_filter_show_from_current_categories
            }
            view.categoriesDescription.text = resources!!.getString(descriptionId)
            categoriesAdapter.setItems(tags.toList())
        }

        // combineLatest emits only after all five checked observables have each emitted once, and
        // then again on every change to any of them.
        val materialTypesObservable = Observable
            .combineLatest(
                pm.bookCheckBox.checked.observable,
                pm.videoCheckBox.checked.observable,
                pm.audioCheckBox.checked.observable,
                pm.articleCheckBox.checked.observable,
                pm.selectionCheckBox.checked.observable,
                Function5 { isBook: Boolean, isVideo: Boolean, isAudio: Boolean, isArticle: Boolean, isSelection: Boolean ->
                    val records = mutableListOf<String>()

                    if (isBook) {
                        val book = resources!!.getString(R.string.screen_filter_books)
                        records.add(book)
                    }
                    if (isVideo) {
                        val video = resources!!.getString(R.string.screen_filter_video)
                        records.add(video)
                    }
                    if (isAudio) {
                        val audio = resources!!.getString(R.string.screen_filter_audio)
                        records.add(audio)
                    }
                    // Labels are added in the order book, video, audio, selection, article, so
                    // selection comes before article in the text even though the checkboxes are
                    // bound in the other order.
                    if (isSelection) {
                        val selection = resources!!.getString(R.string.screen_filter_selection)
                        records.add(selection)
                    }
                    if (isArticle) {
                        val article = resources!!.getString(R.string.screen_filter_article)
                        records.add(article)
                    }
                    return@Function5 records
                })

        bindTo(materialTypesObservable) { records ->

            val materialText = when {
                // The count picks the format. For example, book and audio checked gives two
                // records, so the two-item string is filled with the book and audio labels. Zero
                // or all five checked both fall through to the show-all text.
                records.size == 1 -> resources!!.getString(R.string.screen_filter_show_materials_only_one, records[0])
                records.size == 2 -> resources!!.getString(R.string.screen_filter_show_materials_two, records[0], records[1])
                records.size == 3 -> resources!!.getString(
                    R.string.screen_filter_show_materials_three,
                    records[0],
                    records[1],
                    records[2]
                )
                records.size == 4 -> resources!!.getString(
                    R.string.screen_filter_show_materials_four,
                    records[0],
                    records[1],
                    records[2],
                    records[3]
                )
                else -> resources!!.getString(R.string.screen_filter_show_materials_all)
            }

            view.materialDescription.text = materialText

        }

        // Each click stream is sent straight to its PM consumer; the view itself does nothing more
        // with these buttons.
        bindTo(
            view.applyButton.clicks(),
            pm.applyButtonClicks.consumer
        )
        bindTo(
            view.selectProjectsButton.clicks(),
            pm.projectsAddButtonClicks.consumer
        )
        bindTo(
            view.selectCategoriesButton.clicks(),
            pm.categoriesAddButtonClicks.consumer
        )

        view.toolbar.setNavigationOnClickListener {
            passTo(presentationModel.cancelClicks.consumer)
        }
        // The listener returns true for every item, marking it handled, but only menu_clear sends
        // anything to the PM.
        view.toolbar.setOnMenuItemClickListener { clickedMenuItem ->
            when (clickedMenuItem.itemId) {
                R.id.menu_clear -> passTo(pm.clearClicks.consumer)
            }
            true
        }
    }

    private fun initShowcases(view: View) {
        // The whole showcase sequence is skipped unless the helper reports a first install.
        if (!showcaseHelper.isFirstInstall) return

        // The sequence id lets the library remember that this sequence has been shown, and
        // activity must be non-null when it is built.
        val sequence = MaterialShowcaseSequence(
            activity, "showcase_filters_sequence"
        )
        sequence.setConfig(showcaseHelper.defaultConfig)

        val materialTypeShowcase = MaterialShowcaseView.Builder(activity)
            .setConfing(showcaseHelper.defaultConfig)
            .setTarget(view.materialTypeGroup)
            .setTitleText(R.string.screen_filter_showcase_material_type_title)
            .setContentText(R.string.screen_filter_showcase_material_type_description)
            .setTitleTextGravity(Gravity.CENTER_HORIZONTAL)
            .setContentTextGravity(Gravity.CENTER_HORIZONTAL)
            .setDismissButtonGravity(Gravity.CENTER_HORIZONTAL)
            .withRectangleShape(true)
            .setShapePadding(0)
            .setDismissText(R.string.common_next)
            .useFadeAnimation()
            .build()
        // Both steps get the helper's shared listener, so their dismiss buttons are handled the
        // same way.
        materialTypeShowcase.addShowcaseListener(showcaseHelper.styledButtonListener)

        sequence.addSequenceItem(materialTypeShowcase)

        val projectsAndCategoriesShowcase = MaterialShowcaseView.Builder(activity)
            .setConfing(showcaseHelper.defaultConfig)
            .setTarget(view.filtersContainer)
            .setTitleText(R.string.screen_filter_showcase_projects_categories_title)
            .setContentText(R.string.screen_filter_showcase_projects_categories_description)
            .setTitleTextGravity(Gravity.CENTER_HORIZONTAL)
            .setContentTextGravity(Gravity.CENTER_HORIZONTAL)
            .setDismissButtonGravity(Gravity.CENTER_HORIZONTAL)
            .withRectangleShape(true)
            .setDismissText(R.string.ok)
            .setShapePadding(0)
            .useFadeAnimation()
            .build()
        projectsAndCategoriesShowcase.addShowcaseListener(showcaseHelper.styledButtonListener)
        sequence.addSequenceItem(projectsAndCategoriesShowcase)

        // Steps appear in the order they were added: material types first, then the projects and
        // categories container.
        sequence.start()
    }
}
