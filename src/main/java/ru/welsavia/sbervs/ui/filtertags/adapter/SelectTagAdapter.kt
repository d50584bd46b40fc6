/*
 * Builds the rows as ItemFilterAll at index 0 followed by the tags, and sends each index to one of
 * two delegates by the item's type. The select-all mark reads the adapter's allSelected flag,
 * which only setAllSelected changes and which redraws row 0 alone. Tag marks read isChecked on
 * each ItemFilterTag. A tap on the select-all row reaches onSelectAll through
 * SelectAllClickListener and the holder's delegate, and a tap on a tag row calls onItemSelected
 * with that tag.
 */
package ru.welsavia.sbervs.ui.filtertags.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import kotlinx.android.synthetic.main.item_select_tag.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.ui.filtertags.ItemFilter
import ru.welsavia.sbervs.ui.filtertags.ItemFilterAll
import ru.welsavia.sbervs.ui.filtertags.ItemFilterTag
import ru.welsavia.sbervs.ui.filtertags.TagsType

/**
 * A "select all" row followed by one check row per tag. Rows only report taps; the checked marks
 * always come from the data given to setData and setAllSelected.
 */
class SelectTagAdapter(
    onItemSelected: (ItemFilterTag) -> Unit = IgnoreItemFilterTag,
    onSelectAll: () -> Unit = EmptyAction,
    private val tagsType: TagsType
) : ListDelegationAdapter<List<ItemFilter>>() {

    /**
     * setData does not touch this flag, so it survives a new tag list until setAllSelected is
     * called.
     */
    private var allSelected = false

    init {
        // Gives the delegates and the item count an empty list until setData is first called.
        items = emptyList()
        delegatesManager
            .addDelegate(SelectAllDelegate(onSelectAll))
            .addDelegate(TagDelegate(onItemSelected))
    }

    fun setData(tags: List<ItemFilterTag>) {
        // An empty tag list stays empty, so no lone select-all row appears. Otherwise, three tags
        // give four rows, with the tags at positions 1 to 3.
        items = if (tags.isEmpty()) tags else listOf(ItemFilterAll()) + tags
        notifyDataSetChanged()
    }

    fun setAllSelected(selected: Boolean) {
        allSelected = selected
        // Only row 0 can hold the select-all item, and with no items there is no row to redraw.
        if (items.isNotEmpty()) notifyItemChanged(0)
    }

    /**
     * A divider goes above the first tag and, in a tree, above every root tag, so each root starts
     * a group with its children.
     */
    fun showSeparator(position: Int): Boolean {
        // The select-all row and positions out of range return false here.
        val item = items.getOrNull(position) as? ItemFilterTag ?: return false
        // Row 0 is select-all, so position 1 is the first tag. For example, in a tree with A
        // (root), B (child of A) and C (root) at positions 1 to 3, dividers go above A and C but
        // not B.
        return position == 1 || (tagsType.treeStructure && item.filterTag.parentId == null)
    }

    inner class SelectAllDelegate(private val onSelectAll: () -> Unit) : AdapterDelegate<List<ItemFilter>>() {

        fun allItemsSelected() = onSelectAll()

        override fun isForViewType(items: List<ItemFilter>, position: Int) = items[position] is ItemFilterAll

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            ViewHolder(parent.inflate(R.layout.item_select_tag))

        override fun onBindViewHolder(
            items: List<ItemFilter>,
            position: Int,
            holder: RecyclerView.ViewHolder,
            payloads: MutableList<Any>
        ) {
            // The title is a fixed string, and nothing is read from the item at this position.
            holder.itemView.tagTitle.setText(R.string.screen_filter_select_all)
            holder.itemView.tagCheck.visible(allSelected, useGone = false)
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val delegate get() = this@SelectAllDelegate

            init {
                // The listener receives the holder and can reach onSelectAll through delegate and
                // allItemsSelected.
                view.setOnClickListener(SelectAllClickListener(this))
            }
        }
    }

    private class TagDelegate(private val onItemSelected: (ItemFilterTag) -> Unit) : AdapterDelegate<List<ItemFilter>>() {

        override fun isForViewType(items: List<ItemFilter>, position: Int) = items[position] is ItemFilterTag

        override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_select_tag)) {}

        override fun onBindViewHolder(
            items: List<ItemFilter>,
            position: Int,
            holder: RecyclerView.ViewHolder,
            payloads: MutableList<Any>
        ) {
            // isForViewType has already matched ItemFilterTag at this position, so this cast
            // holds.
            val item = items[position] as ItemFilterTag
            holder.itemView.tagTitle.text = item.filterTag.name
            holder.itemView.tagCheck.visible(item.isChecked, useGone = false)
            // The listener is replaced on every bind, so a recycled holder reports the tag now
            // shown at its position.
            holder.itemView.setOnClickListener { onItemSelected(item) }
        }
    }
}
