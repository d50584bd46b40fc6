/*
 * Shows a static layout with an empty presentation model, binding nothing and fading in on
 * transitions.
 */
package ru.welsavia.sbervs.ui.blank

import android.os.Bundle
import android.view.View

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler

import org.koin.standalone.StandAloneContext

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.Screen

class BlankScreen(args: Bundle) : Screen<BlankPm>(args) {

    override val screenLayout = R.layout.screen_blank

    companion object {
        fun newInstance() = BlankScreen(Bundle())
    }

    /**
     * Pulled from the global Koin context, so a BlankPm definition must be registered beforehand.
     */
    override fun providePresentationModel(): BlankPm = StandAloneContext.koinContext.get<BlankPm>()

    /**
     * Fades regardless of which controller it comes from.
     */
    override fun getChangeHandler(from: Controller): ControllerChangeHandler = FadeChangeHandler()

    override fun onBindPresentationModel(view: View, pm: BlankPm) {
    }

}
