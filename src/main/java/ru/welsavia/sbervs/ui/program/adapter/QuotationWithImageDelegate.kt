/*
 * Shows quotations that carry an author photo. It claims Quotation items with a non-null
 * authorImageUrl, the opposite of QuotationDelegate's check. It inflates the layout with an image
 * slot and binds the name, the quote text and a round portrait loaded by Glide.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_quotation_with_image.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem
import ru.welsavia.sbervs.domain.programstreamcontent.Quotation

class QuotationWithImageDelegate : AdapterDelegate<List<ProgramStreamItem>>() {
    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean =
        items[position].let { it is Quotation && it.authorImageUrl != null }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_psc_quotation_with_image))

    /**
     * Payloads are ignored, so every bind resets the text and restarts the image load.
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
        fun bind(item: Quotation) {
            // Inside with(itemView) the synthetic view names resolve on the item view, and
            // Glide.with(this) ties the request to that view's host lifecycle.
            with(itemView) {
                name.text = item.name
                quotation.text = item.text
                // The person icon stays until the photo arrives. circleCrop cuts the loaded bitmap
                // to a circle, and loading into authorImage replaces any request left from a
                // recycled holder.
                Glide.with(this)
                    .load(item.authorImageUrl)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.ic_person)
                            .circleCrop()
                    )
                    .into(authorImage)
            }
        }

    }
}
