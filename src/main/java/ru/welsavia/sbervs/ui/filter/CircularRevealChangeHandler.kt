package ru.welsavia.sbervs.ui.filter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Outline
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.core.animation.doOnEnd
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler
import kotlin.math.hypot

/**
 * Push reveals the new screen in a growing circle centred on a view of the old one (the FAB);
 * pop shrinks it back to that point. The centre is taken when the handler is built, relative to
 * the container: horizontally the middle of the view, vertically centerYOffset / 2 below its top.
 */
class CircularRevealChangeHandler : AnimatorChangeHandler {

    private var cx = 0
    private var cy = 0

    constructor() : super()

    constructor(fromView: View, containerView: View, duration: Long, centerYOffset: Int) : super(duration) {
        val fromLocation = IntArray(2).also { fromView.getLocationInWindow(it) }
        val containerLocation = IntArray(2).also { containerView.getLocationInWindow(it) }
        cx = fromLocation[0] - containerLocation[0] + fromView.width / 2
        cy = fromLocation[1] - containerLocation[1] + centerYOffset / 2
    }

    override fun getAnimator(container: ViewGroup, from: View?, to: View?, isPush: Boolean, toAddedToContainer: Boolean): Animator {
        val view = (if (isPush) to else from) ?: return AnimatorSet()
        val fullRadius = hypot(container.width.toFloat(), container.height.toFloat())
        var radius = if (isPush) 0f else fullRadius
        // The view is clipped to a circle around (cx, cy) whose radius the animator changes.
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect((cx - radius).toInt(), (cy - radius).toInt(), (cx + radius).toInt(), (cy + radius).toInt(), radius)
            }
        }
        view.clipToOutline = true
        return ValueAnimator.ofFloat(radius, if (isPush) fullRadius else 0f).apply {
            addUpdateListener {
                radius = it.animatedValue as Float
                view.invalidateOutline()
            }
            doOnEnd {
                view.clipToOutline = false
                view.outlineProvider = ViewOutlineProvider.BACKGROUND
            }
        }
    }

    override fun resetFromView(from: View) {}

    override fun saveToBundle(bundle: Bundle) {
        super.saveToBundle(bundle)
        bundle.putInt(KEY_CX, cx)
        bundle.putInt(KEY_CY, cy)
    }

    override fun restoreFromBundle(bundle: Bundle) {
        super.restoreFromBundle(bundle)
        cx = bundle.getInt(KEY_CX)
        cy = bundle.getInt(KEY_CY)
    }

    companion object {
        private const val KEY_CX = "CircularRevealChangeHandler.cx"
        private const val KEY_CY = "CircularRevealChangeHandler.cy"
    }
}
