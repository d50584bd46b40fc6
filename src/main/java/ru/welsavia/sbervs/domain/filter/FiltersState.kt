/*
 * Mutable filter selection: the type filter plus the project and category tag sets.
 */
package ru.welsavia.sbervs.domain.filter

data class FiltersState(
    var typeFilter: TypeFilter = TypeFilter(),
    var projectTags: Set<FilterTag> = emptySet(),
    var categoryTags: Set<FilterTag> = emptySet()
)
