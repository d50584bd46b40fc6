/*
 * Stream item that carries one plain block of text.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class TextBlock(
    val text: String
) : ProgramStreamItem
