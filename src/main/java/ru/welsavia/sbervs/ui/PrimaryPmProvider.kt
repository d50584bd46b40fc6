/*
 * Creates a fresh PrimaryPm on each call, needing no injected dependencies.
 */
package ru.welsavia.sbervs.ui

import ru.welsavia.sbervs.ui.main.PrimaryPm

internal object PrimaryPmProvider : Function0<PrimaryPm> {
    override fun invoke(): PrimaryPm = PrimaryPm()
}
