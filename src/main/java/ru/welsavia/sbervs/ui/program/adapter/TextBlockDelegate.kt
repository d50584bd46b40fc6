/*
 * Renders TextBlock entries of a mixed ProgramStreamItem list as plain text rows in an
 * adapter-delegates RecyclerView adapter. A position is claimed only when its item is a TextBlock.
 * New rows inflate item_psc_text, and binding writes the block's text into that layout's textView.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem
import ru.welsavia.sbervs.domain.programstreamcontent.TextBlock

class TextBlockDelegate : AdapterDelegate<List<ProgramStreamItem>>() {

    override fun isForViewType(
        items: List<ProgramStreamItem>,
        position: Int
    ): Boolean {
        return items[position] is TextBlock
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_psc_text))
    }

    /**
     * Both casts hold only because the adapter sends a position here after isForViewType returned
     * true for it. Payloads are ignored, so every bind sets the whole text again.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: List<Any>
    ) {
        (holder as ViewHolder).bind(items[position] as TextBlock)
    }

    private inner class ViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {

        fun bind(item: TextBlock) = with(itemView) {
            findViewById<TextView>(R.id.textView).text = item.text
        }
    }
}
