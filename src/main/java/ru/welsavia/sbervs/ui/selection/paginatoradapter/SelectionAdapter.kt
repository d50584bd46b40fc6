/*
 * Maps each Material in a paginated list to one of two row layouts: a MaterialSelection becomes a
 * description header, and any other material becomes a clickable card. Auth headers given to
 * setAuthHeaders are passed into each holder when it is created.
 */
package ru.welsavia.sbervs.ui.selection.paginatoradapter

import android.view.LayoutInflater
import android.view.ViewGroup
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.ui.common.BasePaginationAdapter

class SelectionAdapter(
    private val openMaterial: (Material) -> Unit,
    onReloadSelected: () -> Unit
) : BasePaginationAdapter<Material, AbstractSelectionViewHolder>(onReloadSelected) {

    /**
     * Null until setAuthHeaders is called; holders created earlier keep the value they were given,
     * because the map is handed over at creation and never refreshed.
     */
    private var authHeaders: Map<String, String>? = null

    fun setAuthHeaders(authHeaders: Map<String, String>) {
        this.authHeaders = authHeaders
    }

    /**
     * For example, a MaterialSelection yields type 1 and a MaterialVideo yields type 2.
     */
    override fun getItemViewTypeDefault(position: Int): Int =
        when (getItem(position)) {
            is MaterialSelection -> TYPE_MATERIAL_SELECTION
            else -> TYPE_OTHER_MATERIAL
        }

    override fun onCreateDefaultViewHolder(parent: ViewGroup, viewType: Int): AbstractSelectionViewHolder =
        when (viewType) {
            TYPE_MATERIAL_SELECTION -> SelectionDescriptionViewHolder(
                authHeaders,
                LayoutInflater.from(parent.context).inflate(R.layout.item_selection, parent, false)
            )
            else -> SelectionMaterialViewHolder(
                openMaterial,
                authHeaders,
                LayoutInflater.from(parent.context).inflate(R.layout.item_material, parent, false)
            )
        }

    companion object {
        private const val TYPE_MATERIAL_SELECTION = 1
        private const val TYPE_OTHER_MATERIAL = 2
    }
}
