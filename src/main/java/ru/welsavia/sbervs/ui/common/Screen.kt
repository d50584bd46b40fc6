/*
 * Base controller for screens bound to a presentation model. It inflates screenLayout, installs a
 * window-insets listener, forwards back presses to the model and uses a fade transition.
 */
package ru.welsavia.sbervs.ui.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import me.dmdev.rxpm.base.PmController

/**
 * Base screen class.
 */
abstract class Screen<PM : ScreenPm>(bundle: Bundle? = null) :
    PmController<PM>(bundle),
    ChangeHandler {

    @get:LayoutRes
    protected abstract val screenLayout: Int

    protected val context: Context?
        get() = activity

    protected open val fitWindowBottomOffset = false

    override fun getChangeHandler(from: Controller): ControllerChangeHandler {
        return FadeChangeHandler()
    }

    protected open fun onInitView(view: View, savedViewState: Bundle?) {
        // Zeroes the top system inset before passing insets on; the bottom inset becomes padding
        // only when fitWindowBottomOffset is true.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val fittedInsets = insets.replaceSystemWindowInsets(
                insets.systemWindowInsetLeft,
                0,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )
            if (fitWindowBottomOffset) {
                v.setPadding(0, 0, 0, fittedInsets.systemWindowInsetBottom)
            }
            fittedInsets
        }
    }

    final override fun onBindPresentationModel(pm: PM) {
        // The non-null assertion throws if the model is bound while no view exists.
        onBindPresentationModel(view!!, pm)
    }

    abstract fun onBindPresentationModel(view: View, pm: PM)

    override fun handleBack(): Boolean {
        // Back is always reported as handled; what it does is left to whatever consumes
        // backAction.
        passTo(presentationModel.backAction.consumer)
        return true
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Triggers a new insets pass, so the listener set in onInitView runs for the attached
        // view.
        ViewCompat.requestApplyInsets(view)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(screenLayout, container, false)
        onInitView(view, savedViewState)
        return view
    }
}
