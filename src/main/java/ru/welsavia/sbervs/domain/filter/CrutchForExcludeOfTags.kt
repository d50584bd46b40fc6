/*
 * Removes pairs whose FilterTag id is in a fixed exclusion set, keeping the remaining pairs in
 * order with their Boolean flags.
 */
package ru.welsavia.sbervs.domain.filter

import ru.welsavia.sbervs.domain.Crutch

// Костыль для фильтрации тегов с заданными id
class CrutchForExcludeOfTags : Crutch<List<Pair<Boolean, FilterTag>>, List<Pair<Boolean, FilterTag>>> {
    private val excludedTagIds =
        setOf(5, 10, 14, 15, 16, 30, 34, 35, 43, 44, 45, 46, 47, 55, 56)

    override fun executeCrutch(value: List<Pair<Boolean, FilterTag>>): List<Pair<Boolean, FilterTag>> {
        return value.filterNot { it.second.id in excludedTagIds }
    }
}
