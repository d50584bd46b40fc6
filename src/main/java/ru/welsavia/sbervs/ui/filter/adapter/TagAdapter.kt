/*
 * Shows filter tags as button rows, one per item. Each row's text is the tag name; tags with no
 * parent id get the bold secondary style, and tags with a parent get the regular one.
 */
package ru.welsavia.sbervs.ui.filter.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.common.extensions.setTextAppearanceCompat
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.ui.common.BaseListAdapter

class TagAdapter : BaseListAdapter<FilterTag, TagAdapter.ViewHolder>() {

    /**
     * Every row inflates the same layout, whatever the viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(parent.inflate(R.layout.item_filter_tag))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view),
        Bindable<FilterTag> {

        // Both casts need the layout's root to be a Button, which is also a TextView; any other
        // root throws ClassCastException.
        override fun bind(item: FilterTag) {
            (itemView as Button).text = item.name
            (itemView as TextView).setTextAppearanceCompat(
                if (item.parentId == null) R.style.Text_Bold_Secondary
                else R.style.Text_Secondary
            )
        }
    }
}
