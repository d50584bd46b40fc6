/*
 * Stream item holding a list of tabs and the tab currently selected.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class Tabs(val tabs: List<Tab>) : ProgramStreamItem {
    /**
     * The list must not be empty, since first() throws on an empty list. Because it is declared in
     * the body, this property is left out of equals, hashCode and copy.
     */
    var currentTab = tabs.first()

    data class Tab(val title: String, val description: String)
}
