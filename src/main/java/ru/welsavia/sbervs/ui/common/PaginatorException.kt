/*
 * Wraps a failed page load together with the number of the page that failed.
 */
package ru.welsavia.sbervs.ui.common

class PaginatorException(val page: Int, cause: Throwable) : Exception(cause)
