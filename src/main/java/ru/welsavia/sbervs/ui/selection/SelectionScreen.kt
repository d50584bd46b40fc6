/*
 * Shows a paged list of materials for one material id in a RecyclerView, driven by a SelectionPm
 * presentation model. The material id travels from the Bundle into a Koin property before the
 * model is resolved. The view then binds the paginator's streams (items with auth headers, error,
 * end of data, loading) to adapter states. Scrolling near the end or tapping reload asks the
 * paginator for the next page, and a one-time showcase points at the share menu item.
 */
package ru.welsavia.sbervs.ui.selection

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.jakewharton.rxbinding3.appcompat.itemClicks
import kotlinx.android.synthetic.main.screen_selection.view.*
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.ui.common.LoaderScreen
import ru.welsavia.sbervs.ui.common.PageScrollHelper
import ru.welsavia.sbervs.ui.common.animation.ClearableSharedElementChangeHandler
import ru.welsavia.sbervs.ui.selection.paginatoradapter.SelectionAdapter
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class SelectionScreen(args: Bundle) : LoaderScreen<SelectionPm>(args) {

    private val showcaseHelper = StandAloneContext.koinContext.get<ShowcaseHelper>()

    override val screenLayout = R.layout.screen_selection

    private val pageHelper = PageScrollHelper { passTo(presentationModel.paginator.loadNewPage()) }

    private val selectionAdapter = SelectionAdapter(
            openMaterial = { passTo(it, presentationModel.materialSelectedClicks) },
            onReloadSelected = { passTo(presentationModel.paginator.loadNewPage()) }
    )

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        view.toolbar.apply {
            setTitle(R.string.title_knowledge_center)
            inflateMenu(R.menu.material_menu)
            // The shared material menu includes a download item, which this screen hides.
            menu.findItem(R.id.menu_download).isVisible = false
            setNavigationIcon(R.drawable.ic_arrow_back)
            setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }
        }

        view.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = selectionAdapter
        }
    }

    override fun providePresentationModel(): SelectionPm {
        // The property must be set before get() so the Koin definition of SelectionPm can read the
        // material id. Swapping these steps would resolve the model without it.
        StandAloneContext.koinContext.setProperty(
                "selection_screen_material_id", args.getInt(ARG_MATERIAL_ID)
        )

        return StandAloneContext.koinContext.get()
    }

    override fun onBindPresentationModel(view: View, pm: SelectionPm) {
        initShowcase(view)
        // Only clicks on the share item are forwarded, mapped to Unit because the model needs just
        // the event.
        bindTo(view.toolbar.itemClicks().filter { it.itemId == R.id.menu_share_material }
                .map { Unit }, pm.shareMaterialMenuButtonClicks)

        // Each emission pairs the item list (first) with auth headers (second). Paging by scroll
        // starts only after items exist.
        bindTo(pm.materialsWithAuthHeaders) {
            selectionAdapter.setAuthHeaders(it.second)
            selectionAdapter.setItems(it.first)
            pageHelper.attach(view.recyclerView)
        }
        bindTo(pm.paginator.error()) {
            selectionAdapter.setErrorState(it)
        }
        // True switches the footer to the downloaded state, false back to loading.
        bindTo(pm.paginator.itIsAll()) {
            if (it)
                selectionAdapter.setDownloadedState()
            else selectionAdapter.setLoadingState()
        }
        // Only true is acted on. False leaves the current footer, so an error or downloaded state
        // is not overwritten.
        bindTo(pm.paginator.isLoading()) {
            if (it)
                selectionAdapter.setLoadingState()
        }
    }

    override fun getChangeHandler(from: Controller): ControllerChangeHandler =
            ClearableSharedElementChangeHandler(from.applicationContext!!.getString(R.string.screen_transition_name_image))

    private fun initShowcase(view: View) {
        MaterialShowcaseView.Builder(activity)
                .setConfing(showcaseHelper.defaultConfig)
                .setTarget(view.toolbar.findViewById(R.id.menu_share_material))
                .setTitleText(R.string.screen_material_showcase_share_title)
                .setContentText(R.string.screen_material_showcase_share_content)
                .setTitleTextGravity(Gravity.CENTER_HORIZONTAL)
                .setContentTextGravity(Gravity.CENTER_HORIZONTAL)
                .setDismissButtonGravity(Gravity.CENTER_HORIZONTAL)
                .singleUse("showcase_share")
                .setDismissText(R.string.next)
                .withCircleShape()
                .useFadeAnimation()
                .build()
                .apply { addShowcaseListener(showcaseHelper.styledButtonListener) }
                .show(activity!!)
    }

    companion object {
        private const val ARG_MATERIAL_ID = "material_id"
        /**
         * This is the way to create the screen so that providePresentationModel finds the material
         * id.
         */
        fun newInstance(materialId: Int) = SelectionScreen(
                Bundle().apply { putInt(ARG_MATERIAL_ID, materialId) }
        )
    }
}
