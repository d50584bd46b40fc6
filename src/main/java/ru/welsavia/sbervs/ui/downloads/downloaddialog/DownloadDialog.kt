/*
 * Shows a non-cancelable alert dialog that lists the material source downloads passed in its
 * argument Bundle and forwards item and cancel clicks to a ResponseListener. newInstance packs the
 * tag and list into the Bundle and sets the target controller. onAttach then picks the listener,
 * and onCreateDialog builds the adapter and list.
 */
package ru.welsavia.sbervs.ui.downloads.downloaddialog

import android.os.Bundle
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bluelinelabs.conductor.Controller

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload
import ru.welsavia.sbervs.ui.common.DialogController

class DownloadDialog(args: Bundle) : DialogController(args) {

    private lateinit var downloadsAdapter: DownloadDialogAdapter

    private val dialogTag by lazy { args.getString(ARGS_DIALOG_TAG) }
    private val downloads by lazy {
        // The !! throws if the Bundle lacks the list, so instances should come from newInstance.
        args.getParcelableArrayList<MaterialSourceDownload>(ARGS_DOWNLOADS)!!
    }

    private var listener: ResponseListener? = null

    override fun onAttach(view: View) {
        super.onAttach(view)

        // The target controller wins over the activity. It throws only when a target exists and
        // neither one implements the interface. With no target and a non-listener activity,
        // listener stays null and clicks are dropped.
        if (targetController is ResponseListener) {
            listener = targetController as ResponseListener
        } else if (activity is ResponseListener) {
            listener = activity as ResponseListener
        } else if (targetController != null) {
            throw IllegalStateException("Activity or parent fragment must implement ResponseListener.")
        }
    }

    override fun onCreateDialog(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): Dialog {
        val contentView = inflater.inflate(R.layout.layout_download_dialog, null)

        // Each click carries the dialog tag, so one listener can tell several dialogs apart.
        downloadsAdapter = DownloadDialogAdapter(
            onMaterialSourceClick = { listener?.onMaterialSourceClick(dialogTag!!, it) },
            onCancelClick = { listener?.onCancelClick(dialogTag!!, it) }
        ).apply {
            setItems(downloads)
        }

        contentView.findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = downloadsAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            setHasFixedSize(false)
            // With no item animator, notifyItemChanged redraws a row without the default change
            // animation.
            itemAnimator = null
        }

        // The negative button has no listener, so it only dismisses. Back presses and outside taps
        // are ignored because of setCancelable(false).
        return AlertDialog.Builder(activity!!)
            .setTitle(R.string.dialog_download_title)
            .setCancelable(false)
            .setView(contentView)
            .setNegativeButton(R.string.dialog_download_cancel, null)
            .create()
    }

    /**
     * Calling this before onCreateDialog throws, because the lateinit adapter is not yet set.
     */
    fun notifyItemChanged(position: Int) {
        downloadsAdapter.notifyItemChanged(position)
    }

    interface ResponseListener {
        fun onMaterialSourceClick(tag: String, materialSourceDownload: MaterialSourceDownload)
        fun onCancelClick(tag: String, materialSourceDownload: MaterialSourceDownload)
    }

    companion object {
        private const val DEFAULT_TAG = "DownloadDialog"

        private const val ARGS_DIALOG_TAG = "args_dialog_tag"
        private const val ARGS_DOWNLOADS = "args_downloads"

        fun newInstance(
            dialogTag: String = DEFAULT_TAG,
            downloads: ArrayList<MaterialSourceDownload>,
            targetController: Controller
        ): DownloadDialog {
            val args = Bundle().apply {
                putString(ARGS_DIALOG_TAG, dialogTag)
                putParcelableArrayList(ARGS_DOWNLOADS, downloads)
            }

            return DownloadDialog(args).apply {
                this.targetController = targetController
            }
        }
    }

}
