/*
 * Shows a program's description card. The delegate claims ProgramDescription positions. The holder
 * fills the description and audience text, loads the cover with Glide, and sets four optional
 * study-time rows and the final-examination line from nullable fields.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_program_description.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramDescription
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

class ProgramDescriptionDelegate : AdapterDelegate<List<ProgramStreamItem>>() {
    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean =
        items[position] is ProgramDescription

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_psc_program_description))

    /**
     * Payloads are ignored, so each bind redraws the whole card; the cast holds because only
     * positions passing isForViewType arrive here.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        (holder as ViewHolder).bind(items[position] as ProgramDescription)
    }


    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: ProgramDescription) {
            itemView.description.text = item.description
            // The newspaper placeholder shows until imageUrl loads. A new load into the same
            // ImageView replaces any request left by a recycled holder.
            Glide.with(itemView)
                .load(item.imageUrl)
                .apply(RequestOptions().placeholder(R.drawable.im_psc_placeholder_newspaper))
                .into(itemView.image)
            itemView.targetAudienceText.text = item.targetAudience
            // Each optional row follows one pattern: visible() gets whether the value is non-null,
            // and the value text is written only when present. A recycled holder can therefore
            // keep an old value inside a row whose field is now null.
            itemView.educationTotalTime.visible(item.totalEducationTime != null)
            item.totalEducationTime?.let { itemView.educationTotalTimeValue.text = it }
            itemView.educationRemoteTime.visible(item.remoteEducationTime != null)
            item.remoteEducationTime?.let { itemView.educationRemoteTimeValue.text = it }
            itemView.educationFullTime.visible(item.fullEducationTime != null)
            item.fullEducationTime?.let { itemView.educationFullTimeValue.text = it }
            itemView.educationSelfTime.visible(item.selfEducationTime != null)
            item.selfEducationTime?.let { itemView.educationSelfTimeValue.text = it }
            // Unlike the time rows, the examination visibility and its text both go to the same
            // view, finalExaminationText.
            itemView.finalExaminationText.visible(item.finalExamination != null)
            item.finalExamination?.let { itemView.finalExaminationText.text = it }
        }
    }
}
