/*
 * Keeps the transition names in one list. The vararg constructor fills it, and the bundle methods
 * save and restore it, so a handler that Conductor rebuilds finds the same shared elements. On
 * every change, configureSharedElements registers each name. The arc transition set then acts on
 * those views, while the fades act on the other views of the two screens.
 */
package ru.welsavia.sbervs.ui.common.animation

import android.os.Bundle
import android.transition.ArcMotion
import android.transition.ChangeBounds
import android.transition.ChangeClipBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.Transition
import android.transition.TransitionSet
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.changehandler.SharedElementTransitionChangeHandler

/**
 * Moves the views sharing the given transition names along an arc from the old screen to the
 * new one, while the rest of the old screen fades out and the rest of the new one fades in.
 */
open class ArcFadeMoveChangeHandler : SharedElementTransitionChangeHandler {

    private val transitionNames = ArrayList<String>()

    /**
     * Leaves the list empty; restoreFromBundle fills it when the handler is rebuilt from saved
     * state.
     */
    constructor() : super()

    constructor(vararg transitionNames: String) : super() {
        this.transitionNames.addAll(transitionNames)
    }

    override fun getExitTransition(container: ViewGroup, from: View?, to: View?, isPush: Boolean): Transition? = Fade(Fade.OUT)

    /**
     * ArcMotion makes the position change follow a curve instead of a straight line between the
     * old and new bounds.
     */
    override fun getSharedElementTransition(container: ViewGroup, from: View?, to: View?, isPush: Boolean): Transition? =
        TransitionSet()
            .addTransition(ChangeBounds())
            .addTransition(ChangeClipBounds())
            .addTransition(ChangeTransform())
            .apply { setPathMotion(ArcMotion()) }

    override fun getEnterTransition(container: ViewGroup, from: View?, to: View?, isPush: Boolean): Transition? = Fade(Fade.IN)

    /**
     * The same names serve both push and pop, and each name pairs the view with that transition
     * name on the old screen with the one on the new screen.
     */
    override fun configureSharedElements(container: ViewGroup, from: View?, to: View?, isPush: Boolean) {
        transitionNames.forEach { addSharedElement(it) }
    }

    override fun saveToBundle(bundle: Bundle) {
        super.saveToBundle(bundle)
        bundle.putStringArrayList(KEY_TRANSITION_NAMES, transitionNames)
    }

    override fun restoreFromBundle(bundle: Bundle) {
        super.restoreFromBundle(bundle)
        // A missing key leaves the list unchanged, and restored names are added after any names
        // already held.
        bundle.getStringArrayList(KEY_TRANSITION_NAMES)?.let { transitionNames.addAll(it) }
    }

    companion object {
        private const val KEY_TRANSITION_NAMES = "ArcFadeMoveChangeHandler.transitionNames"
    }
}
