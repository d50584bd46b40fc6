/*
 * Shows a paged list of knowledge materials with a toolbar search field and links it to a
 * presentation model taken from Koin. onInitView sets up the list once. onBindPresentationModel
 * then subscribes to the model's mode, paginator and data streams, and forwards toolbar and filter
 * button clicks to its consumers. Two things request new pages from the paginator: the scroll
 * helper attached to the list and the adapter's callback. A stored page number decides whether
 * each page emission replaces the items, is appended or is ignored.
 */
package ru.welsavia.sbervs.ui.knowledge

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxbinding2.view.clicks
import kotlinx.android.synthetic.main.screen_knowledge.view.*
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.common.extensions.hideKeyboard
import ru.welsavia.sbervs.common.extensions.showKeyboard
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.ui.common.LoaderScreen
import ru.welsavia.sbervs.ui.common.PageScrollHelper
import ru.welsavia.sbervs.ui.common.RxPagination
import ru.welsavia.sbervs.ui.filter.CircularRevealController
import ru.welsavia.sbervs.ui.knowledge.adapter.MaterialsAdapter
import ru.welsavia.sbervs.ui.main.OnScreenSelectedListener
import ru.welsavia.sbervs.ui.placeholder.PlaceholderView
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class KnowledgeCenterScreen : LoaderScreen<KnowledgeCenterPm>(),
        CircularRevealController, OnScreenSelectedListener {

    override val screenLayout: Int = R.layout.screen_knowledge
    override fun providePresentationModel(): KnowledgeCenterPm = StandAloneContext.koinContext.get()
    private val showcaseHelper : ShowcaseHelper = StandAloneContext.koinContext.get()

    /**
     * Attached to the list each time the full data set arrives and detached in onDestroyView; its
     * callback asks the paginator for the next page.
     */
    private val pageHelper = PageScrollHelper { passTo(presentationModel.paginator.loadNewPage()) }
    /**
     * The first callback sends a chosen material to the model; the second makes the same next-page
     * request as the scroll helper.
     */
    private val materialsAdapter = MaterialsAdapter(
            { passTo(it, presentationModel.materialSelected.consumer) },
            { passTo(presentationModel.paginator.loadNewPage()) })
    /**
     * Number of the last page placed in the adapter. It is reset from the paginator on every bind,
     * so a page the adapter already holds is not appended again.
     */
    private var lastPage = RxPagination.EMPTY_PAGE_NUMBER

    override fun onInitView(view: View, savedViewState: Bundle?) {
        // The view is kept while the controller is detached, so the adapter and list state outlive
        // a detach; only onDestroyView releases the scroll helper.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        super.onInitView(view, savedViewState)
        view.apply {
            recyclerView.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = materialsAdapter
                setHasFixedSize(true)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        // Covers both a finger drag and a fling that is still settling, so the
                        // search keyboard closes as soon as the list moves.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            view.hideKeyboard()
                        }
                    }
                })
            }
        }
    }

    override fun onScreenSelected() {
        initShowcase()
    }

    override fun onBindPresentationModel(view: View, pm: KnowledgeCenterPm) {
        super.onBindPresentationModel(view, pm)

        bindTo(pm.searchQuery, view.searchQuery)
        // Only SEARCH_OPENED shows the input with the keyboard and the clear button. Every other
        // mode restores the title and the search button.
        bindTo(pm.mode.observable) { mode ->
            if (mode == KnowledgeCenterPm.Mode.SEARCH_OPENED) {
                view.toolbarTitle.visible(false)
                view.searchQuery.apply {
                    visible(true)
                    showKeyboard()
                }
                view.searchButton.visible(false)
                view.clearButton.visible(true)
            } else {
                view.toolbarTitle.visible(true)
                view.searchQuery.apply {
                    visible(false)
                    hideKeyboard()
                }
                view.searchButton.visible(true)
                view.clearButton.visible(false)
            }
        }

        bindTo(pm.paginator.error()) {
            materialsAdapter.setErrorState(it)
        }
        bindTo(pm.paginator.itIsAll()) {
            if (it) {
                materialsAdapter.setDownloadedState()
            } else {
                materialsAdapter.setLoadingState()
            }
        }
        // Only true is handled. A false value keeps whatever footer state the error or itIsAll
        // streams last set.
        bindTo(pm.paginator.isLoading()) {
            if(it) {
                materialsAdapter.setLoadingState()
            }
        }
        lastPage = pm.paginator.lastPageNumber()
        // Replaces all items and re-attaches the scroll helper. Headers are assigned before the
        // items are set.
        bindTo(pm.allDataWithAuthHeaders) {
            val (materials, authHeaders) = it
            materialsAdapter.authHeaders = authHeaders
            materialsAdapter.setItems(materials)
            pageHelper.attach(view.recyclerView)
        }
        // Example: with lastPage 2, the pair (3, list) is appended and lastPage becomes 3; a
        // repeated (3, list) is skipped. FIRST_PAGE_NUMBER always replaces the items. A lower,
        // non-first number adds nothing but still lowers lastPage.
        bindTo(pm.paginator.lastPage()) {
            if (it.first == KnowledgeCenterPm.FIRST_PAGE_NUMBER) {
                materialsAdapter.setItems(it.second)
            } else if (lastPage < it.first) {
                materialsAdapter.addNewPage(it.second)
            }
            lastPage = it.first
        }

        bindTo(pm.scrollToTop.observable) {
            view.recyclerView.scrollToPosition(0)
        }

        bindTo(view.toolbarTitle.clicks(), pm.toolbarTitleClicks.consumer)

        bindTo(view.searchButton.clicks(), pm.openSearchAction.consumer)
        bindTo(view.clearButton.clicks(), pm.clearAction.consumer)

        bindTo(view.filterButton.clicks(), pm.filterButtonClicks.consumer)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        pageHelper.detach()
    }

    /**
     * context!! throws if the screen is not attached to a context.
     */
    override fun showNoDataPlaceholder(placeholderView: PlaceholderView) {
        placeholderView.showMessage(
                R.drawable.im_no_data_placeholder,
                context!!.getString(R.string.screen_materials_no_data_change_filters), null, null
        )
    }

    /**
     * Used by the circular reveal as its start point; view!! throws when no view exists.
     */
    override val floatingActionButton: View
        get() = view!!.filterButton

    override val container: View
        get() = view!!

    /**
     * Runs each time the screen is selected. It returns early unless this is a first install, and
     * singleUse lets the showcase library show this key only once.
     */
    private fun initShowcase() {

        if (!showcaseHelper.isFirstInstall) {
            return
        }

        MaterialShowcaseView.Builder(activity)
                .setConfing(showcaseHelper.defaultConfig)
                .setTarget(view!!.filterButton)
                .setTitleText(R.string.screen_knowledge_showcase_title)
                .setContentText(R.string.screen_knowledge_showcase_description)
                .setTitleTextGravity(Gravity.END)
                .setContentTextGravity(Gravity.END)
                .setEndImage(R.drawable.im_showcase_fab_arrow)
                .setEndImageGravity(Gravity.BOTTOM)
                .setEndImageMargins(
                        resources!!.getDimensionPixelOffset(R.dimen.big_margin), 0,
                        resources!!.getDimensionPixelOffset(R.dimen.showcase_filter_fab_end_margin), 0)
                .setShapePadding(0)
                .setDismissOnTouch(true)
                .singleUse("showcase_filter_fab")
                .show(activity)
    }
}
