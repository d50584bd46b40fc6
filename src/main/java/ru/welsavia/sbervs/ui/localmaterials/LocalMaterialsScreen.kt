/*
 * Android screen that shows the local materials for one LocalMaterialsSource read from its
 * arguments. It builds its presentation model through Koin and binds the model's materials state
 * to a RecyclerView adapter. Adapter taps go to the model's materialSelected action, and toolbar
 * navigation clicks go to its back action. newInstance is what puts the source into the arguments
 * Bundle.
 */
package ru.welsavia.sbervs.ui.localmaterials

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.knowledge.adapter.MaterialsAdapter

class LocalMaterialsScreen(args: Bundle) : Screen<LocalMaterialsPm>(args) {

    override val screenLayout: Int = R.layout.screen_local_materials

    /**
     * The cast throws if the Bundle lacks this key or holds another type, so build the screen
     * through newInstance.
     */
    private val materialSource = args.getSerializable(ARG_MATERIALS_SOURCE) as LocalMaterialsSource

    private val materialsAdapter = MaterialsAdapter(
        presentationModel.materialSelected.consumer::accept
    )

    override fun providePresentationModel(): LocalMaterialsPm {
        // The source is handed to the presentation model through a Koin property
        val koinContext = StandAloneContext.koinContext
        // Set before get(), so the property is already in place when the model is resolved.
        koinContext.setProperty("local_materials_source", materialSource)
        return koinContext.get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        // Set before super.onInitView, so the view is kept while the controller is detached.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
        super.onInitView(view, savedViewState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(
                when (materialSource) {
                    LocalMaterialsSource.DOWNLOADS -> R.string.screen_home_saved_materials
                    LocalMaterialsSource.RECENT -> R.string.screen_home_recent_materials
                }
            )
            setNavigationIcon(R.drawable.ic_arrow_back)
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = materialsAdapter
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    override fun onBindPresentationModel(view: View, pm: LocalMaterialsPm) {
        pm.materials.observable
            .bindTo {
                // Each emitted list replaces the adapter's items.
                materialsAdapter.setItems(it)
            }

        view.findViewById<Toolbar>(R.id.toolbar).navigationClicks()
            .bindTo(pm.backAction.consumer)
    }

    companion object {
        private const val ARG_MATERIALS_SOURCE = "arg_materials_source"

        fun newInstance(source: LocalMaterialsSource): LocalMaterialsScreen {
            val bundle = Bundle().apply {
                putSerializable(ARG_MATERIALS_SOURCE, source)
            }
            return LocalMaterialsScreen(bundle)
        }
    }
}
