/*
 * Provides one shared filter-tag callback that accepts any tag and does nothing.
 */
package ru.welsavia.sbervs.ui.filtertags.adapter

import ru.welsavia.sbervs.ui.filtertags.ItemFilterTag

object IgnoreItemFilterTag : (ItemFilterTag) -> Unit {

    override fun invoke(tag: ItemFilterTag) {
        //ignore
    }

}
