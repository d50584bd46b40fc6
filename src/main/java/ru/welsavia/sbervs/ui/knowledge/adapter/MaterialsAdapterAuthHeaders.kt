/*
 * Supplies Glide request headers for a material row by returning the owning adapter's auth header
 * map each time Glide asks.
 */
package ru.welsavia.sbervs.ui.knowledge.adapter

import com.bumptech.glide.load.model.Headers

import ru.welsavia.sbervs.domain.material.Material

internal class MaterialsAdapterAuthHeaders(
    private val holder: MaterialsAdapter.ViewHolder,
    private val item: Material
) : Headers {
    override fun getHeaders(): Map<String, String> {
        return holder.adapter.authHeaders
    }
}
