/*
 * Reverses the horizontal slide for Conductor controller changes. On both push and pop, the
 * leaving view slides out to the right and the entering view comes in from the left.
 */
package ru.welsavia.sbervs.ui.auth;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler;

public class ReverseHorizontalChangeHandler extends HorizontalChangeHandler {

    @Override
    protected Animator getAnimator(ViewGroup container, View fromView, View toView, boolean isPush, boolean toAddedToContainer) {
        AnimatorSet animator = new AnimatorSet();

        if (isPush) {
            if (fromView != null) {
                // Moves the view right by its own width; for example, a width of 1080 ends at
                // translationX 1080.
                animator.play(ObjectAnimator.ofFloat(fromView, View.TRANSLATION_X, fromView.getWidth()));
            }
            if (toView != null) {
                animator.play(ObjectAnimator.ofFloat(toView, View.TRANSLATION_X, -toView.getWidth(), 0));
            }
        } else {
            if (fromView != null) {
                animator.play(ObjectAnimator.ofFloat(fromView, View.TRANSLATION_X, fromView.getWidth()));
            }
            if (toView != null) {
                // The entering view starts one width left of the leaving view's current offset, so
                // the two stay edge to edge; for example, an offset of 300 and a width of 1080
                // start it at -780.
                float fromX = fromView != null ? fromView.getTranslationX() : 0;
                animator.play(ObjectAnimator.ofFloat(toView, View.TRANSLATION_X, fromX - toView.getWidth(), 0));
            }
        }

        return animator;
    }
}
