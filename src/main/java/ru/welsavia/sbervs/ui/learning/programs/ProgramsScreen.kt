/*
 * Shows a paged list of learning programs for the one ProgramStatus stored in the arguments
 * bundle. The status is put into Koin before the presentation model is resolved. The model's
 * paginator streams then drive the adapter: full data replaces the items, later pages are
 * appended, and error or completion flags switch the adapter's state. Both scrolling and the
 * adapter ask the paginator for the next page.
 */
package ru.welsavia.sbervs.ui.learning.programs

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import com.bumptech.glide.load.resource.drawable.DrawableDecoderCompat
import com.jakewharton.rxbinding2.view.clicks
import kotlinx.android.synthetic.main.screen_status_programs.view.*
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.program.ProgramStatus
import ru.welsavia.sbervs.domain.program.ProgramStatus.ACTIVE
import ru.welsavia.sbervs.domain.program.ProgramStatus.FAILED
import ru.welsavia.sbervs.domain.program.ProgramStatus.PASSED
import ru.welsavia.sbervs.ui.common.LoaderScreen
import ru.welsavia.sbervs.ui.common.PageScrollHelper
import ru.welsavia.sbervs.ui.learning.adapter.ProgramStreamAdapter
import timber.log.Timber

class ProgramsScreen(args: Bundle) : LoaderScreen<ProgramsPm>(args) {

    init {
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    private val programStatus by lazy {
        args.getSerializable(ARG_PROGRAM_STATUS) as ProgramStatus
    }

    override val screenLayout = R.layout.screen_status_programs

    /**
     * Highest page number already handed to the adapter. EMPTY_PAGE_NUMBER means nothing is shown
     * yet, so the next page replaces the items instead of being appended.
     */
    private var lastPage: Int = EMPTY_PAGE_NUMBER
    /**
     * Requests the next page when scrolling calls it. It is attached to the list only after the
     * items are first set from allData.
     */
    private val pageHelper = PageScrollHelper {
        passTo(presentationModel.paginator.loadNewPage())
    }

    /**
     * The first callback forwards a tapped program to the model. The second asks the paginator for
     * another page, just like the scroll helper.
     */
    private val programsAdapter = ProgramStreamAdapter(
        { program -> program passTo presentationModel.programSelected.consumer },
        { passTo(presentationModel.paginator.loadNewPage()) }
    )

    override fun providePresentationModel(): ProgramsPm {
        val koinContext = StandAloneContext.koinContext
        // The presentation model reads the status from this Koin property
        koinContext.setProperty("program_status_page", programStatus)
        return koinContext.get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)

        view.recyclerView.apply {
            adapter = programsAdapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(ProgramsDividerItemDecoration(context))
        }
    }

    override fun onBindPresentationModel(view: View, pm: ProgramsPm) {
        super.onBindPresentationModel(view, pm)

        pm.noProgramsPlaceHolderVisibility.bindTo { visible ->
            showNoProgramsPlaceholder(visible)
        }

        view.addProgramsFab.clicks().bindTo(pm.addProgramButtonClicks)
        view.addProgramButton.clicks().bindTo(pm.addProgramButtonClicks)

        pm.paginator.error().bindTo {
            programsAdapter.setErrorState(it)
        }

        pm.paginator.itIsAll().bindTo { downloaded ->
            if (downloaded) {
                programsAdapter.setDownloadedState()
            } else {
                programsAdapter.setLoadingState()
            }
        }

        // Seeded from the paginator so that a rebind does not append pages the adapter already
        // holds.
        lastPage = pm.paginator.lastPageNumber()

        pm.allData.bindTo {
            programsAdapter.setItems(it)
            pageHelper.attach(view.recyclerView)
        }

        // Example: with lastPage -1, page 0 arrives and replaces the items. Page 1 then arrives
        // with lastPage 0 and is appended. If page 1 is emitted again, nothing is added. If page 0
        // arrives while lastPage is 2, the adapter is untouched but lastPage drops to 0.
        pm.paginator.lastPage().bindTo { (pageNumber, pageData) ->
            when {
                (lastPage == EMPTY_PAGE_NUMBER) -> programsAdapter.setItems(pageData)
                (lastPage < pageNumber) -> programsAdapter.addNewPage(pageData)
            }

            lastPage = pageNumber
        }
    }

    private fun showNoProgramsPlaceholder(show: Boolean) {
        // Only ACTIVE also toggles the FAB, keeping it the inverse of its placeholder. FAILED only
        // logs, and any other status does nothing.
        when (programStatus) {
            ACTIVE -> {
                view!!.noActiveProgramsPlaceholder.visible(show)
                view!!.addProgramsFab.visible(!show)
            }
            PASSED -> view!!.noPassedProgramsPlaceholder.visible(show)
            FAILED -> Timber.w("No placeholder for 'failed' program status.")
            else -> Unit
        }
    }

    companion object {
        private const val ARG_PROGRAM_STATUS = "arg_programs_status"
        private const val EMPTY_PAGE_NUMBER = -1
        /**
         * Stores the status in the bundle that the lazy programStatus reads back.
         */
        fun newInstance(programStatus: ProgramStatus): ProgramsScreen =
            ProgramsScreen(
                Bundle().apply {
                    putSerializable(ARG_PROGRAM_STATUS, programStatus)
                }
            )
    }

    private class ProgramsDividerItemDecoration(context: Context) : DividerItemDecoration(context, VERTICAL) {

        init {
            setDrawable(
                DrawableDecoderCompat.getDrawable(context, R.drawable.psc_decorator, null)
            )
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // A vertical DividerItemDecoration sets the bottom offset to the divider's height.
            // Copying that value to the top of the first item adds the same gap above the list.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = outRect.bottom
            }
        }
    }
}
