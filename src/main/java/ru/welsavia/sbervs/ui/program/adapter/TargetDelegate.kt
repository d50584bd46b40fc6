/*
 * Displays Target items of a program stream as one line of text. The delegate claims positions
 * whose item is a Target, inflates the target layout, and copies item.text into targetText on
 * every bind.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_target.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem
import ru.welsavia.sbervs.domain.programstreamcontent.Target

class TargetDelegate : AdapterDelegate<List<ProgramStreamItem>>() {
    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean =
        items[position] is Target

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_psc_target))

    /**
     * Payloads are ignored. The cast holds because the delegate library binds here only positions
     * this delegate claimed through isForViewType.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        (holder as ViewHolder).bind(items[position] as Target)
    }

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Target) {
            itemView.targetText.text = item.text
        }
    }
}
