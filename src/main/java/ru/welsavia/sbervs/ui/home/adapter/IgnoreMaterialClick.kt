/*
 * Object that can be passed wherever a material click handler is required and ignores the click.
 */
package ru.welsavia.sbervs.ui.home.adapter

import ru.welsavia.sbervs.domain.material.Material

// do nothing
internal object IgnoreMaterialClick : (Material) -> Unit {
    override operator fun invoke(material: Material) {}
}
