/*
 * Two-valued mode passed to the materials gateway; the filtered query sends OR.
 */
package ru.welsavia.sbervs.domain.material

enum class FilterMode {
    AND, OR
}
