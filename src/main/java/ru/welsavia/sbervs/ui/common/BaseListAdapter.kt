/*
 * Holds its own copy of the rows. setItems replaces the whole list and redraws every row, and each
 * bind passes the item at that position to the holder.
 */
package ru.welsavia.sbervs.ui.common

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over a plain list; every holder binds its item through Bindable.
 */
abstract class BaseListAdapter<T, VH> : RecyclerView.Adapter<VH>()
        where VH : RecyclerView.ViewHolder, VH : BaseListAdapter.Bindable<T> {

    interface Bindable<T> {
        fun bind(item: T)
    }

    private val items = mutableListOf<T>()

    fun setItems(list: List<T>) {
        // The elements are copied here, so later changes to the caller's list do not reach the
        // adapter until setItems is called again.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(items[position])
}
