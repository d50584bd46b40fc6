/*
 * A stream item with three nullable string lists, where null and an empty list are distinct
 * states.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class ProgramTargets(
    val knowledge: List<String>?,
    val skills: List<String>?,
    val abilities: List<String>?
) : ProgramStreamItem
