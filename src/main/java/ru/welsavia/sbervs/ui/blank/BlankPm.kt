/*
 * Presentation model that adds nothing to what ScreenPm supplies.
 */
package ru.welsavia.sbervs.ui.blank

import ru.welsavia.sbervs.ui.common.ScreenPm

class BlankPm : ScreenPm()
