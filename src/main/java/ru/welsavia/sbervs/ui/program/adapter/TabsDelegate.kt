/*
 * Shows a Tabs item as a TabLayout with a text below it. The selection is stored in the item's
 * mutable currentTab rather than in the view, so a rebound holder rebuilds its tabs from the item
 * and selects the saved tab again.
 */
package ru.welsavia.sbervs.ui.program.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import kotlinx.android.synthetic.main.item_psc_tabs.view.*
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.inflate
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem
import ru.welsavia.sbervs.domain.programstreamcontent.Tabs

/**
 * Tab titles with the text of the current tab below; the chosen tab is kept in Tabs.currentTab.
 */
class TabsDelegate : AdapterDelegate<List<ProgramStreamItem>>() {

    override fun isForViewType(items: List<ProgramStreamItem>, position: Int): Boolean = items[position] is Tabs

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = ViewHolder(parent.inflate(R.layout.item_psc_tabs))

    override fun onBindViewHolder(
        items: List<ProgramStreamItem>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) = (holder as ViewHolder).bind(items[position] as Tabs)

    private inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: Tabs) = with(itemView) {
            // The old listener goes first because addTab with selection fires onTabSelected, which
            // would otherwise write into the item this recycled holder showed before. The new
            // listener is added only after the tabs exist.
            tabLayout.clearOnTabSelectedListeners()
            tabLayout.removeAllTabs()
            item.tabs.forEach { tab ->
                tabLayout.addTab(tabLayout.newTab().setText(tab.title), tab == item.currentTab)
            }
            textView.text = item.currentTab.description
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // tab.position indexes item.tabs because the tabs were added in that list's
                    // order.
                    item.currentTab = item.tabs[tab.position]
                    textView.text = item.currentTab.description
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
    }
}
