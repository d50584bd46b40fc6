/*
 * Singleton callback that accepts a Material and does nothing with it.
 */
package ru.welsavia.sbervs.ui.knowledge.adapter

import ru.welsavia.sbervs.domain.material.Material

internal object MaterialsAdapterOnMaterialClick : ((Material) -> Unit) {
    override fun invoke(material: Material) {
    }
}
