/*
 * A stream item holding one heading text; it has the same shape as NormalTitle.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class BigTitle(
    val text: String
) : ProgramStreamItem
