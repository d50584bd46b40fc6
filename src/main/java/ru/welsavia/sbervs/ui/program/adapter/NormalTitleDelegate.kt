/*
 * Displays NormalTitle items of a program stream as headings. The delegate claims positions
 * holding a NormalTitle, inflates the h2 title layout, and binds by copying the title text into
 * titleText.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_title_h2.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.NormalTitle
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

class NormalTitleDelegate : AdapterDelegate<List<ProgramStreamItem>>() {
    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean =
        items[position] is NormalTitle

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_psc_title_h2))

    /**
     * Payloads are ignored, so each bind rewrites the text in full. The casts rely on the delegate
     * manager sending only holders and positions this delegate accepted in isForViewType.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        (holder as ViewHolder).bind(items[position] as NormalTitle)
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: NormalTitle) {
            itemView.titleText.text = item.text
        }
    }
}
