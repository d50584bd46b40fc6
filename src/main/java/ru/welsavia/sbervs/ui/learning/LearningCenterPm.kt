/*
 * Presentation model for the learning center screen, adding no members beyond ScreenPm.
 */
package ru.welsavia.sbervs.ui.learning

import ru.welsavia.sbervs.ui.common.ScreenPm

class LearningCenterPm : ScreenPm()
