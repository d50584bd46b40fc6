/*
 * Shows a toolbar and a list of tags of one TagsType, which the user can check individually or all
 * at once. The type travels in the arguments Bundle, is handed to Koin as a property before the
 * presentation model is resolved, and is also given to the adapter. Adapter clicks become
 * itemSelected and selectAll events. The toolbar arrow and the back key both send accept. The
 * model's title, filters, select-all state and dialog streams drive the toolbar, the adapter and
 * an error dialog.
 */
package ru.welsavia.sbervs.ui.filtertags

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.screen_categories.view.*
import org.koin.standalone.StandAloneContext
import org.koin.standalone.get
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.common.LoaderScreen
import ru.welsavia.sbervs.ui.common.SimpleDialog
import ru.welsavia.sbervs.ui.filtertags.adapter.SelectTagAdapter
import ru.welsavia.sbervs.ui.filtertags.adapter.SelectiveItemDividerDecorator

class FilterTagsScreen(args: Bundle) : LoaderScreen<FilterTagsPm>(args) {

    override val screenLayout = R.layout.screen_categories

    private val resourceHelper = get<ResourceHelper>()

    companion object {

        private const val ARG_TAGS_TYPE = "arg_tags_type"

        fun newInstance(tagsType: TagsType) =
            FilterTagsScreen(
                Bundle().apply {
                    putSerializable(ARG_TAGS_TYPE, tagsType)
                }
            )
    }

    /**
     * This must stay above tagsAdapter, because property initializers run in order and the adapter
     * reads tagsType.
     */
    private val tagsType = args.getSerializable(ARG_TAGS_TYPE) as TagsType
    /**
     * The lambdas read presentationModel only when a row is clicked, so building the adapter here,
     * before the model exists, does not touch it.
     */
    private val tagsAdapter = SelectTagAdapter(
        { passTo(it, presentationModel.itemSelected.consumer) },
        { passTo(presentationModel.selectAll.consumer) },
        tagsType
    )

    override fun providePresentationModel(): FilterTagsPm {
        // Set before get() so that a definition reading "tags_type" sees this screen's type.
        StandAloneContext.koinContext.setProperty("tags_type", tagsType)
        return get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        with(view) {
            recyclerView.run {
                adapter = tagsAdapter
                layoutManager = LinearLayoutManager(context)
                setHasFixedSize(true)
                addItemDecoration(FilterTagItemDecoration(context))
            }
            toolbar.run {
                setNavigationIcon(R.drawable.ic_arrow_back)
                setNavigationOnClickListener {
                    passTo(presentationModel.accept.consumer)
                }
            }
        }
    }

    private fun showInformationDialog() {
        SimpleDialog
            .newInstance(
                message = resourceHelper.getString(R.string.screen_filter_select_tag_error),
                positiveText = resourceHelper.getString(R.string.ok)
            )
            .showDialog(router, null)
    }

    private class FilterTagItemDecoration(context: Context) : SelectiveItemDividerDecorator(
        context,
        dividerPosition = SelectiveItemDividerDecorator.DividerPosition.TOP
    ) {
        /**
         * Returns false when the adapter is not a SelectTagAdapter.
         */
        override fun showDecorator(parent: RecyclerView, layoutPosition: Int): Boolean =
            (parent.adapter as? SelectTagAdapter)?.showSeparator(layoutPosition) ?: false
    }

    override fun handleBack(): Boolean {
        passTo(presentationModel.accept.consumer)
        // Returning true consumes the back press, so only the accept event is sent.
        return true
    }

    override fun onBindPresentationModel(view: View, pm: FilterTagsPm) {
        super.onBindPresentationModel(view, pm)
        with(view) {
            bindTo(pm.title.observable) {
                toolbar.setTitle(it)
            }
            // Each list element is unwrapped through its value before it reaches the adapter.
            bindTo(pm.filters.observable.map { it.map { it.value } }) {
                tagsAdapter.setData(it)
            }
            bindTo(pm.selectedAllState.observable) {
                tagsAdapter.setAllSelected(it)
            }
            bindTo(pm.showInformationDialog.observable) {
                showInformationDialog()
            }
        }
    }

}
