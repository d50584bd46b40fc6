/*
 * Creates a new BlankPm on each invoke, with no arguments and no Koin lookups.
 */
package ru.welsavia.sbervs.ui

import ru.welsavia.sbervs.ui.blank.BlankPm

internal object BlankPmProvider : Function0<BlankPm> {

    override fun invoke(): BlankPm {
        return BlankPm()
    }
}
