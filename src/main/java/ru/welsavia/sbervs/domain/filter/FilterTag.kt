/*
 * One selectable tag, with an optional parent tag id.
 */
package ru.welsavia.sbervs.domain.filter

data class FilterTag(
    val id: Int,

    val parentId: Int? = null,

    val name: String
)
