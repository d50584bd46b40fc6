/*
 * Common type for the list's entries, with no members of its own.
 */
package ru.welsavia.sbervs.ui.filtertags

interface ItemFilter
