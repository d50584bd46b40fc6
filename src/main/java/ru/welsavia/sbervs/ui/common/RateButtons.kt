/*
 * Fixed set of three rating button values: LIKE, IMPROVE and CANCEL.
 */
package ru.welsavia.sbervs.ui.common

enum class RateButtons {
    LIKE, IMPROVE, CANCEL
}
