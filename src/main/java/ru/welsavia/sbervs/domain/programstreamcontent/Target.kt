/*
 * Stream item that carries a single text line shown as a target.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class Target(
    val text: String
) : ProgramStreamItem
