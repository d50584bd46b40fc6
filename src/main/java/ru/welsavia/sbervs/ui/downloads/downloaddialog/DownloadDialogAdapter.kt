/*
 * Each bind reads the item's sourceType, totalBytes, tasks and downloadState and rewrites every
 * view of the row, so a recycled row keeps nothing from its previous item. Taps on the row and on
 * the progress ring go to the two constructor callbacks, with the item bound at that moment.
 */
package ru.welsavia.sbervs.ui.downloads.downloaddialog

import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_download.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload
import ru.welsavia.sbervs.domain.material.MaterialSourceType
import ru.welsavia.sbervs.ui.common.BaseListAdapter

/**
 * One row per downloadable source: its type and size, and either a download / downloaded mark
 * (tap the row) or, while downloading, the progress ring (tap it to cancel). Rows show the
 * current state of the objects they hold, so notifyItemChanged redraws a changed download.
 */
class DownloadDialogAdapter(
    private val onMaterialSourceClick: (MaterialSourceDownload) -> Unit,
    private val onCancelClick: (MaterialSourceDownload) -> Unit
) : BaseListAdapter<MaterialSourceDownload, DownloadDialogAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_download))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), Bindable<MaterialSourceDownload> {

        override fun bind(item: MaterialSourceDownload) {
            // This when has no else branch, so a new MaterialSourceType value must get a label
            // here before the code compiles.
            val label = when (item.sourceType) {
                MaterialSourceType.AUDIO -> R.string.label_audio
                MaterialSourceType.BOOK -> R.string.label_book
                MaterialSourceType.VIDEO -> R.string.label_video
            }
            // The title joins the label with a short size such as "1.5 MB" from
            // formatShortFileSize.
            itemView.titleText.text = "${itemView.context.getString(label)} (${Formatter.formatShortFileSize(itemView.context, item.totalBytes)})"

            val inProgress = item.downloadState == DownloadState.IN_PROGRESS
            itemView.progressButton.visible(inProgress)
            // The bytes of all tasks are summed and multiplied by 100 before the division, so the
            // integer division keeps whole percents. For example, tasks with 1500 and 1500 bytes
            // out of 4000 give 3000 * 100 / 4000 = 75.
            itemView.progressButton.progress = (item.tasks.sumOf { it.downloadedBytes } * 100 / item.totalBytes).toInt()
            itemView.actionImage.visible(!inProgress)
            // Every state other than DOWNLOADED gets the plain download icon, though the icon is
            // only visible when the row is not in progress.
            itemView.actionImage.setImageResource(
                if (item.downloadState == DownloadState.DOWNLOADED) R.drawable.ic_file_download_done_white_24dp
                else R.drawable.ic_file_download_white_24dp
            )

            // Both listeners are set again on every bind, so they capture the current item and not
            // one from an earlier bind of this holder.
            itemView.setOnClickListener { onMaterialSourceClick(item) }
            itemView.progressButton.setOnClickListener { onCancelClick(item) }
        }
    }
}
