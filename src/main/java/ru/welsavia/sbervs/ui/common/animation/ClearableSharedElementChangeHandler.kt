/*
 * Extends ArcFadeMoveChangeHandler so that Toolbar views and the view with id
 * materialBackgroundView are left out of the enter and exit transitions, and attaches a listener
 * to the shared-element transition. When that transition starts, the listener finds the view for
 * each configured name in the outgoing and incoming hierarchies. When it ends, a push makes the
 * outgoing matches visible again and a pop strips those names from the incoming hierarchy. The
 * names are set only through the vararg constructor, which also hands them to the parent.
 */
package ru.welsavia.sbervs.ui.common.animation

import android.transition.Transition
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.bluelinelabs.conductor.internal.TransitionUtils
import ru.welsavia.sbervs.R

/*
* Кастомный changeHandler, который исключает такие общие вьюхи, как тулбар и на exit/enter анимации
* и после анимации очищает transitionName.
* Он ставит isVisible(View.VISIBLE) на fromView после отработки анимации shared elements
* */
class ClearableSharedElementChangeHandler: ArcFadeMoveChangeHandler {

    /**
     * Stays empty with the no-argument constructor, so the shared-element listener then finds and
     * changes nothing.
     */
    private var transitionNames = listOf<String>()

    constructor(): super()

    constructor(vararg transitionNames: String) : super(*transitionNames) {
        this.transitionNames = transitionNames.toList()
    }

    override fun getSharedElementTransition(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean
    ): Transition? {
        // The listener is added only when the parent builds a shared-element transition; a null
        // result is passed through untouched.
        return super.getSharedElementTransition(container, from, to, isPush)?.apply {
            addListener(object : Transition.TransitionListener {

                // Keyed by the name's index in transitionNames, so a name with no matching view
                // just leaves a gap that onTransitionEnd skips through the null-safe lookup.
                var fromViews = mutableMapOf<Int, View>()
                var toViews = mutableMapOf<Int, View>()

                override fun onTransitionStart(transition: Transition) {
                    // Lookups happen at start, while both hierarchies are still attached, and are
                    // skipped entirely if either side is null.
                    if (from != null && to != null) {
                        transitionNames.forEachIndexed { index, name ->
                            TransitionUtils.findNamedView(from, name)?.let {
                                fromViews[index] = it
                            }
                            TransitionUtils.findNamedView(to, name)?.let {
                                toViews[index] = it
                            }
                        }
                    }
                }

                override fun onTransitionEnd(transition: Transition) {

                    transitionNames.forEachIndexed { index, name ->
                        if (isPush) {
                            // Only the outgoing views captured at start are shown again, and only
                            // on a push.
                            fromViews[index]?.isVisible = true
                        } else {
                            // On a pop the incoming hierarchy is searched by name afresh rather
                            // than through the views captured at start.
                            to?.let { clearTransitionTag(it, name) }
                        }
                    }
                }

                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionResume(transition: Transition) {}
            })
        }
    }

    override fun getEnterTransition(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean
    ): Transition? {
        return super.getEnterTransition(container, from, to, isPush)?.apply {
            // Excluded by class, so every Toolbar in the transitioned hierarchy is skipped, not
            // one specific instance.
            excludeTarget(Toolbar::class.java, true)
            excludeTarget(R.id.materialBackgroundView, true)
        }
    }

    override fun getExitTransition(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean
    ): Transition? {
        return super.getExitTransition(container, from, to, isPush)?.apply {
            excludeTarget(Toolbar::class.java, true)
            excludeTarget(R.id.materialBackgroundView, true)
        }
    }

    private fun clearTransitionTag(view: View, transitionName: String) {
        val v = TransitionUtils.findNamedView(view, transitionName)
        v?.apply { v.transitionName = null }
        // Recurses on the same root after each clear, so every view carrying the name is cleared
        // one by one until the lookup returns null.
        v?.let { clearTransitionTag(view, transitionName) }
    }
}
