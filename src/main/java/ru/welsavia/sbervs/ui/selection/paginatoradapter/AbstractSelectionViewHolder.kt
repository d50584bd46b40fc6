/*
 * Gives every selection row holder a RecyclerView base that BasePaginationAdapter can bind with a
 * Material.
 */
package ru.welsavia.sbervs.ui.selection.paginatoradapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.ui.common.BasePaginationAdapter

abstract class AbstractSelectionViewHolder(view: View) :
    RecyclerView.ViewHolder(view),
    BasePaginationAdapter.Bindable<Material>
