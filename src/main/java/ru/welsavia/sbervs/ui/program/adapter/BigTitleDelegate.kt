/*
 * Handles list positions that hold a BigTitle. It inflates the h1 title layout and copies the
 * item's text into titleText. Unlike AccordionDelegate it keeps no state and never changes the
 * adapter's list, so it is a plain AdapterDelegate.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_title_h1.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.BigTitle
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

class BigTitleDelegate : AdapterDelegate<List<ProgramStreamItem>>() {

    /**
     * The type check decides which positions this delegate claims. The cast in onBindViewHolder
     * depends on it.
     */
    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean = items[position] is BigTitle

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = ViewHolder(parent.inflate(R.layout.item_psc_title_h1))

    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>,
    ) = (holder as ViewHolder).bind(items[position] as BigTitle)

    /**
     * The holder is private because only this delegate creates it and binds it.
     */
    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: BigTitle) {
            itemView.apply {
                titleText.text = item.text
            }
        }

    }

}
