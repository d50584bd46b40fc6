/*
 * Lets a screen choose the Conductor change handler for the transition from the given controller.
 */
package ru.welsavia.sbervs.ui.common

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler

interface ChangeHandler {

    fun getChangeHandler(from: Controller): ControllerChangeHandler

}
