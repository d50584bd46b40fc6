/*
 * Shows the authorization screen as a Conductor controller whose presentation model comes from
 * Koin, carrying the logout flag from the screen's arguments. When the view is built, Glide loads
 * the background bitmap, which is scaled to the screen height. Screen-state updates either set the
 * auth container's and logo's visibility directly or start a one-second animator. That animator
 * slides the background, swaps the logo for the auth container, and then reports to the model.
 * Login clicks and externally delivered auth results, cancels and errors are pushed into the
 * model's consumers. The single animator field is cancelled when the view or the controller is
 * destroyed.
 */
package ru.welsavia.sbervs.ui.auth

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.jakewharton.rxbinding2.view.clicks

import kotlinx.android.synthetic.main.screen_auth.view.*

import org.koin.standalone.StandAloneContext

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.calculateWindowInsets
import ru.welsavia.sbervs.common.extensions.getScreenHeight
import ru.welsavia.sbervs.common.extensions.setStatusBarColor
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.ui.common.Screen

import kotlin.math.ceil

class AuthScreen(args: Bundle) : Screen<AuthPm>(args) {

    companion object {

        private const val ARG_IS_LOGOUT = "arg_is_logout"

        private const val ANIMATION_DURATION = 1000L

        /**
         * Stores the flag in the arguments Bundle, so it is still there when the controller is
         * recreated from its args.
         */
        fun newInstance(logout: Boolean = false): AuthScreen {
            return AuthScreen(
                Bundle().apply {
                    putBoolean(ARG_IS_LOGOUT, logout)
                }
            )
        }
    }

    private var bgAnimator: ValueAnimator? = null

    override val screenLayout: Int
        get() = R.layout.screen_auth

    override fun providePresentationModel(): AuthPm {
        val koinContext = StandAloneContext.koinContext
        // The property is set before the get call, so a Koin definition that reads it at creation
        // sees this screen's value.
        koinContext.setProperty("auth_screen_is_logout", args.getBoolean(ARG_IS_LOGOUT))
        return koinContext.get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        // Shift the logo down by half of the top inset
        view.calculateWindowInsets { _, insetsTop, _, insetsBottom ->
            view.imageLogo.apply {
                y += insetsTop / 2
            }
        }
        // skipMemoryCache keeps this bitmap out of Glide's memory cache, and submit starts the
        // load without a view target, so the background is only set from the listener below.
        Glide.with(context!!)
            .asBitmap()
            .load(R.drawable.bg_splash_login)
            .apply(RequestOptions().skipMemoryCache(true))
            .addListener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true marks the failure as handled, and the background image is
                    // then simply left unset.
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    view.initBackground(resource)
                    // Returning true consumes the resource, so the submitted target is not also
                    // notified.
                    return true
                }
            })
            .submit()
    }

    override fun onBindPresentationModel(view: View, pm: AuthPm) {
        activity!!.setStatusBarColor(R.color.accent)

        bindTo(pm.screenState) { screenState ->
            view.messageText.text = screenState.authMessage

            if (screenState.authContainerVisible && screenState.withAnimation) {
                // A null animator gives null, which is not true, so the animation starts; a
                // started or running one is not restarted by repeated state emissions.
                if (bgAnimator?.run { isStarted || isRunning } != true) {
                    animateAuthState()
                }
            } else {
                // Without animation, both visibilities follow the state at once and the alpha
                // values are not touched.
                view.authContainer.visible(screenState.authContainerVisible)
                view.imageLogo.visible(screenState.logoVisible)
            }
        }

        bindTo(view.loginButton.clicks(), pm.loginButton.consumer)
    }

    override fun onDestroyView(view: View) {
        // The view can go while the controller stays, e.g. under a pushed screen, so the animator
        // stops with it.
        killAnimator()
        super.onDestroyView(view)
    }

    override fun onDestroy() {
        killAnimator()
        super.onDestroy()
        // Restores the status bar colour that onBindPresentationModel replaced with the accent
        // colour.
        activity!!.setStatusBarColor(R.color.primary_dark)
    }

    override fun getChangeHandler(from: Controller): ControllerChangeHandler {
        return ReverseHorizontalChangeHandler()
    }

    /**
     * These three methods let outside code feed auth outcomes into the model's actions.
     */
    fun onAuthCanceled() {
        presentationModel.authCanceledAction.consumer.accept(Unit)
    }

    fun onAuthResult(data: Intent) {
        presentationModel.authResultAction.consumer.accept(data)
    }

    fun onAuthError(throwable: Throwable) {
        presentationModel.authErrorAction.consumer.accept(throwable)
    }

    // Slides the background to its right edge while the logo fades out and the auth container fades in
    private fun animateAuthState() {
        // This is a negative offset equal to how much wider the background is than the view. For
        // example, 1800 and 1080 give -720, so progress 0.5 puts the image at -360.
        val postAnimationPosition = (0 - (view!!.imageBackground.width - view!!.width)).toFloat()

        // Cancelling first leaves only one animator writing to these views.
        killAnimator()
        bgAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ANIMATION_DURATION
            addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {
                    view?.authContainer?.visible(true)
                    view?.imageLogo?.visible(true)
                }

                override fun onAnimationEnd(animation: Animator) {
                    // On Android, cancelling a running animator also calls onAnimationEnd, so
                    // killAnimator can send this too; the safe calls cover a view that is already
                    // gone.
                    passTo(presentationModel.animationFinished.consumer)
                    view?.authContainer?.visible(true)
                    view?.imageLogo?.visible(false)
                }

                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationCancel(animation: Animator) {}
            })
            addUpdateListener {
                val progress = it.animatedValue as Float

                view!!.imageBackground.x = postAnimationPosition * progress
                // The logo fades over the first half and the container over the second. At
                // progress 0.25 the alphas are 0.5 and -0.5; at 0.75 they are -0.5 and 0.5.
                view!!.imageLogo.alpha = 1 - (progress * 2)
                view!!.authContainer.alpha = (progress * 2) - 1
            }
            start()
        }
    }

    private fun View.initBackground(bgImage: Bitmap) {
        // The scale keeps the aspect ratio at full screen height. A 1000x500 bitmap on a
        // 2000-pixel screen gives a scale of 4, which makes it 4000x2000, with ceil rounding up.
        val scale = activity!!.getScreenHeight() / bgImage.height.toFloat()
        val width = ceil(bgImage.width * scale.toDouble()).toInt()
        val height = ceil(bgImage.height * scale.toDouble()).toInt()

        imageBackground.apply {
            layoutParams = FrameLayout.LayoutParams(width, height)
            setImageBitmap(bgImage)
        }
    }

    private fun killAnimator() {
        bgAnimator?.cancel()
        // Clearing the field lets the guard in onBindPresentationModel start a fresh animation.
        bgAnimator = null
    }
}
