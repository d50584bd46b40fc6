/*
 * Statement type; VIDEO and AUDIO make Statement.Builder.build demand a non-empty viewId.
 */
package ru.welsavia.sbervs.domain.statement

enum class Type {
    BOOK,
    VIDEO,
    AUDIO
}
