/*
 * Passes clicks on the select-all row to the holder's delegate by calling allItemsSelected.
 */
package ru.welsavia.sbervs.ui.filtertags.adapter

import android.view.View

class SelectAllClickListener(
    private val viewHolder: SelectTagAdapter.SelectAllDelegate.ViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        viewHolder.delegate.allItemsSelected()
    }
}
