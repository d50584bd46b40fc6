/*
 * Carries no data, so two instances are equal only if identical.
 */
package ru.welsavia.sbervs.ui.filtertags

class ItemFilterAll : ItemFilter
