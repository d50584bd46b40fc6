/*
 * Shows quotations whose authorImageUrl is null as a name plus the quote text.
 * QuotationWithImageDelegate takes the non-null case of the same check, so each Quotation is
 * claimed by exactly one of the two delegates.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_quotation.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem
import ru.welsavia.sbervs.domain.programstreamcontent.Quotation

class QuotationDelegate : AdapterDelegate<List<ProgramStreamItem>>() {

    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean =
        items[position].let { it is Quotation && it.authorImageUrl == null }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_psc_quotation))

    /**
     * Payloads are ignored, so every bind rewrites both texts. The cast to Quotation holds because
     * only positions passing isForViewType reach this delegate.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        (holder as ViewHolder).bind(items[position] as Quotation)
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * No image is touched here; quotations with an author photo go to the other layout.
         */
        fun bind(item: Quotation) {
            itemView.name.text = item.name
            itemView.quotation.text = item.text
        }
    }
}
