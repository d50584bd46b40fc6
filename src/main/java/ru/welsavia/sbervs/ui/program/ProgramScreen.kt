/*
 * Shows one program's content as a scrolling list. The screen resolves its presentation model from
 * Koin, passing in the program id taken from the screen arguments. It then sets up the
 * RecyclerView with the adapter and divider lines, and binds the model's streams. Each new
 * programs list replaces the adapter items, and each intent error shows a toast. Taps on phones,
 * e-mails and addresses in the list are sent back to the model's consumers.
 */
package ru.welsavia.sbervs.ui.program

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.program.adapter.ProgramAdapter

class ProgramScreen(args: Bundle) : Screen<ProgramPm>(args) {

    /**
     * The model is read only when one of these callbacks fires, not when the adapter is built, so
     * building the adapter here does not depend on providePresentationModel having run.
     */
    private val programsAdapter: ProgramAdapter = ProgramAdapter(
        { passTo(it, presentationModel.peoplePhoneSelected.consumer) },
        { passTo(it, presentationModel.peopleEMailSelected.consumer) },
        { passTo(it, presentationModel.mapAddressSelected.consumer) },
    )

    override fun providePresentationModel(): ProgramPm {
        // The property must be set before get(), because the definition reads it when it builds
        // the model. The context is shared, so each call overwrites the previous id.
        val koinContext = StandAloneContext.koinContext
        // The program id reaches the presentation model definition through a Koin property
        koinContext.setProperty("program_screen_program_id", args.getInt(ARG_PROGRAM_ID))
        return koinContext.get()
    }

    override val screenLayout: Int = R.layout.screen_program

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)

        view.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_learning_center)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            programsAdapter.attachRecyclerView(this)
            layoutManager = LinearLayoutManager(context)
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                // The null theme argument resolves the divider drawable without a theme.
                setDrawable(resources.getDrawable(R.drawable.psc_decorator, null))
                addItemDecoration(this)
            }
        }

    }

    override fun onBindPresentationModel(view: View, pm: ProgramPm) {
        // Each new list replaces the adapter contents as a whole.
        bindTo(pm.programs.observable) {
            programsAdapter.items = it
        }

        // The emitted value is not used: every error shows the same fixed message.
        bindTo(pm.intentError.observable) {
            Toast.makeText(context!!, R.string.screen_auth_program_screen_error_with_intent, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        private const val ARG_PROGRAM_ID = "arg_program_id"
        /**
         * Stores the id under ARG_PROGRAM_ID, where providePresentationModel reads it back.
         */
        fun newInstance(programId: Int) = ProgramScreen(Bundle().apply { putInt(ARG_PROGRAM_ID, programId) })
    }

}
