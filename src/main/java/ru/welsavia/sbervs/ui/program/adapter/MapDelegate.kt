/*
 * Renders address items in ProgramAdapter's list: isForViewType claims the positions holding a
 * Map, and onBindViewHolder casts that holder and item back and fills the block.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_map.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.programstreamcontent.Map
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

/**
 * An address block; a tap on it hands the Map item to onMapClick.
 */
class MapDelegate(private val onMapClick: (Map) -> Unit) : AdapterDelegate<List<ProgramStreamItem>>() {

    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean = items[position] is Map

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = ViewHolder(parent.inflate(R.layout.item_psc_map))

    /**
     * Both casts hold only because the delegate manager routes here the positions that
     * isForViewType accepted; payloads are ignored, so every update rebinds the whole block.
     */
    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) = (holder as ViewHolder).bind(items[position] as Map)

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Map) = with(itemView) {
            // Optional lines are hidden when null, while the address is always shown and has no
            // such check.
            superTitleText.visible(item.superTitle != null)
            superTitleText.text = item.superTitle
            titleText.visible(item.title != null)
            titleText.text = item.title
            subtitleText.visible(item.subtitle != null)
            subtitleText.text = item.subtitle
            addressText.text = item.address
            metroText.visible(item.metro != null)
            metroText.text = item.metro
            // The whole block is the tap target, and the listener is replaced on each bind so it
            // carries the current item.
            setOnClickListener { onMapClick(item) }
        }
    }
}
