/*
 * A collapsible stream item: a title plus a TextBlock body, closed by default, with a mutable
 * isOpen flag.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class Accordion(
    val title: String,
    val description: TextBlock,
    var isOpen: Boolean = false
) : ProgramStreamItem
