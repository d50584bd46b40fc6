/*
 * A singleton factory that returns a new LearningCenterPm, which needs no dependencies.
 */
package ru.welsavia.sbervs.ui

import ru.welsavia.sbervs.ui.learning.LearningCenterPm

internal object LearningCenterPmProvider : () -> LearningCenterPm {

    override fun invoke(): LearningCenterPm {
        return LearningCenterPm()
    }
}
