/*
 * Base for delegates that change the adapter's own list while it is on screen. Subclasses insert
 * or remove expansion blocks in adapter.items at a position, and the matching notify call keeps
 * RecyclerView in step. modifyData returns the list unchanged unless a subclass overrides it.
 */
package ru.welsavia.sbervs.ui.program.adapter

import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import ru.welsavia.sbervs.domain.programstreamcontent.ProgramStreamItem

abstract class ModifyingDelegate<T : ProgramStreamItem>(
    protected val adapter: ProgramAdapter
) :
    AdapterDelegate<List<T>>() {

    /**
     * Throws ClassCastException when adapter.items is not a MutableList. The insert must come
     * before notifyItemInserted: adding at 3 moves the old item 3 to 4.
     */
    protected fun addExpansionBlock(position: Int, block: T) {
        val items = adapter.items
        if (items !is MutableList<*>) {
            throw ClassCastException("${items.javaClass.canonicalName} is not MutableList!")
        }
        (items as MutableList<ProgramStreamItem>).add(position, block)
        adapter.notifyItemInserted(position)
    }

    protected fun removeExpansionBlock(position: Int) {
        val items = adapter.items
        if (items !is MutableList<*>) {
            throw ClassCastException("${items.javaClass.canonicalName} is not MutableList!")
        }
        (items as MutableList<ProgramStreamItem>).removeAt(position)
        adapter.notifyItemRemoved(position)
    }

    /**
     * Returns null when the adapter has no attached RecyclerView or no holder is laid out at that
     * position.
     */
    protected fun getViewHolderByPosition(position: Int): RecyclerView.ViewHolder? =
        adapter.recyclerView?.findViewHolderForAdapterPosition(position)


    open fun modifyData(list: List<T>) = list
}
