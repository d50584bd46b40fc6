/*
 * Kinds of tags, each flagged tree-shaped or not: CATEGORIES true, PROJECTS false.
 */
package ru.welsavia.sbervs.ui.filtertags

enum class TagsType(val treeStructure: Boolean) {
    CATEGORIES(true), PROJECTS(false);
}
