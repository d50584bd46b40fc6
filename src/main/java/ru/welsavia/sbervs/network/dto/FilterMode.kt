/*
 * Lists two ways to combine filters, AND or OR.
 */
package ru.welsavia.sbervs.network.dto

enum class FilterMode {
    AND,
    OR;

    /**
     * Lowercases the constant name, so AND.toString() returns "and".
     */
    override fun toString(): String {
        return super.toString().lowercase()
    }
}
