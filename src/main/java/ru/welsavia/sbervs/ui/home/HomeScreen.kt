/*
 * Shows two horizontal lists of materials, recent and saved, driven by the presentation model
 * `HomePm`. `onInitView` sets up both lists and their empty-state texts once.
 * `onBindPresentationModel` subscribes to the toolbar title and the screen state, and forwards
 * button clicks to the model's consumers. Each screen-state emission updates the placeholder, both
 * lists and the progress indicator together. The private helpers dereference `view!!`, so they
 * must only run while a view is bound.
 */
package ru.welsavia.sbervs.ui.home

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding2.view.clicks
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.home.adapter.MaterialsAdapter
import ru.welsavia.sbervs.ui.placeholder.PlaceholderView

class HomeScreen : Screen<HomePm>() {

    /**
     * Both adapters pass a tapped item to the same `materialSelected` consumer, so the model gets
     * the material but not which list it came from.
     */
    private val recentMaterialsAdapter = MaterialsAdapter { passTo(it, presentationModel.materialSelected.consumer) }
    private val savedMaterialsAdapter = MaterialsAdapter { passTo(it, presentationModel.materialSelected.consumer) }

    override val screenLayout = R.layout.screen_home

    override fun providePresentationModel() = StandAloneContext.koinContext.get<HomePm>()

    override fun onInitView(view: View, savedViewState: Bundle?) {
        // Conductor's `RETAIN_DETACH` keeps this view alive when the controller is detached
        // instead of destroying it. It is set before the base setup runs.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        super.onInitView(view, savedViewState)

        view.findViewById<RecyclerView>(R.id.materialsRecyclerView).apply {
            // Horizontal and not reversed, so items run left to right.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = recentMaterialsAdapter
            // The list's own size does not depend on how many items the adapter holds, so updates
            // skip a re-measure of the list.
            setHasFixedSize(true)
            addItemDecoration(
                MaterialsDividerItemDecoration(context).apply {
                    // The decorator drawable's width becomes the edge spacing computed in
                    // `MaterialsDividerItemDecoration`.
                    setDrawable(resources.getDrawable(R.drawable.recent_materials_decorator, null))
                }
            )
        }

        // Same setup as the recent list, but backed by the saved adapter.
        view.findViewById<RecyclerView>(R.id.savedMaterialsRecyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = savedMaterialsAdapter
            setHasFixedSize(true)
            addItemDecoration(
                MaterialsDividerItemDecoration(context).apply {
                    setDrawable(resources.getDrawable(R.drawable.recent_materials_decorator, null))
                }
            )
        }

        // Both placeholders contain a view with the same `placeholderDescription` id, so each text
        // is looked up inside its own container.
        view.findViewById<View>(R.id.placeholderMaterials)
            .apply { findViewById<TextView>(R.id.placeholderDescription).text = context!!.getString(R.string.screen_home_place_material_text) }
        view.findViewById<View>(R.id.placeholderSavedMaterials)
            .apply { findViewById<TextView>(R.id.placeholderDescription).text = context!!.getString(R.string.screen_home_place_saved_materials_text) }
    }

    override fun onBindPresentationModel(view: View, pm: HomePm) {
        pm.toolbarText.observable bindTo {
            view.findViewById<Toolbar>(R.id.toolbar).setTitle(it)
        }

        // The four steps run in this order on every emission; each helper reads the current view.
        pm.screenState.observable bindTo {
            showPlaceholder(it.placeholderVisibility)
            recentMaterialsLoaded(it.recentMaterials)
            savedMaterialsLoaded(it.savedMaterials)
            setProgressVisibility(it.inProgress)
        }

        // Each click emits once into the matching model consumer.
        view.findViewById<Button>(R.id.allRecentMaterialsButton).clicks() bindTo pm.allRecentMaterialsClicks.consumer
        view.findViewById<Button>(R.id.allSavedMaterialsButton).clicks() bindTo pm.allSavedMaterialsClicks.consumer
        view.findViewById<MaterialButton>(R.id.findMaterialsButton).clicks() bindTo pm.findMaterialsClicks.consumer
    }

    private fun setProgressVisibility(inProgress: Boolean) {
        if (inProgress) {
            view!!.findViewById<PlaceholderView>(R.id.progressPlaceholder).showProgress()
        } else {
            view!!.findViewById<PlaceholderView>(R.id.progressPlaceholder).hidePlaceholder()
        }
    }

    private fun showPlaceholder(show: Boolean) {
        view!!.findViewById<View>(R.id.homePlaceholder).visible(show)
    }

    /**
     * An empty list shows the saved placeholder and hides the "all" button, and a non-empty list
     * does the reverse. The adapter receives the list in both cases.
     */
    private fun savedMaterialsLoaded(materials: List<Material>) {
        view!!.findViewById<View>(R.id.placeholderSavedMaterials).visible(materials.isEmpty())
        view!!.findViewById<Button>(R.id.allSavedMaterialsButton).visible(materials.isNotEmpty())
        savedMaterialsAdapter.setItems(materials)
    }

    private fun recentMaterialsLoaded(materials: List<Material>) {
        view!!.findViewById<View>(R.id.placeholderMaterials).visible(materials.isEmpty())
        view!!.findViewById<Button>(R.id.allRecentMaterialsButton).visible(materials.isNotEmpty())
        recentMaterialsAdapter.setItems(materials)
    }

    // Adds the divider spacing only before the first item and after the last one.
    private class MaterialsDividerItemDecoration (context:Context) : DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL) {
        /**
         * Example with a 16 px drawable and 3 items: item 0 gets left 16, item 1 gets nothing, and
         * item 2 gets right 16. For item 0, the base class's trailing offset is moved to the left
         * side. With a single item, only the leading space is applied. A detached view reporting
         * position -1 gets no offset while the adapter has items.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val itemPos = parent.getChildAdapterPosition(view)
            when {
                itemPos == 0 -> {
                    super.getItemOffsets(outRect, view, parent, state)
                    outRect.left = outRect.right
                    outRect.right = 0
                }
                itemPos != parent.adapter!!.itemCount - 1 -> {
                    outRect.setEmpty()
                }
                else -> {
                    super.getItemOffsets(outRect, view, parent, state)
                }
            }
        }
    }
}
