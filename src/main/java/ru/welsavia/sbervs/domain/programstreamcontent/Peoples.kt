/*
 * A stream item with an optional title and a non-null list of strings.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class Peoples(
    val title: String?,
    val peoples: List<String>
) : ProgramStreamItem
