/*
 * A stream item holding one heading text, the same shape as BigTitle.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class NormalTitle(
    val text: String
) : ProgramStreamItem
