/*
 * Pairs a FilterTag with a mutable checked flag, which is false by default.
 */
package ru.welsavia.sbervs.ui.filtertags

import ru.welsavia.sbervs.domain.filter.FilterTag

data class ItemFilterTag(
    val filterTag: FilterTag,
    var isChecked: Boolean = false
) : ItemFilter
