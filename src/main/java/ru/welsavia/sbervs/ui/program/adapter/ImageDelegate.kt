/*
 * Renders ImageBlock entries of a program stream list as pictures. isForViewType claims positions
 * holding an ImageBlock, onCreateViewHolder inflates the image layout, and onBindViewHolder passes
 * the item to the holder, which loads the picture with Glide.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_image.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.ImageBlock
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

class ImageDelegate : AdapterDelegate<List<ProgramStreamItem>>() {

    override fun isForViewType(items: List<ProgramStreamItem>, position: Int) =
        items[position] is ImageBlock

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_psc_image))

    /**
     * Payloads are ignored, so every bind reloads the image. The casts hold because the delegate
     * library binds here only holders this delegate created, at positions it claimed.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        (holder as ViewHolder).bind(items[position] as ImageBlock)
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: ImageBlock) {
            // The newspaper placeholder shows until item.image loads. A new load into the same
            // ImageView replaces any request left over from a recycled holder.
            Glide.with(itemView)
                .load(item.image)
                .apply(RequestOptions().placeholder(R.drawable.im_psc_placeholder_newspaper))
                .into(itemView.imageView)
        }
    }
}
