// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, the fork this app calls): only the members this app calls.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An overlay added to the activity's decor view: the mask colour with a hole around the target,
 * the title, the text and a dismiss button (id `button_dismiss` of the app's resources). A
 * [singleUse] showcase is shown only once per id.
 */
class MaterialShowcaseView private constructor(private val activity: Activity) : FrameLayout(activity) {
    private val listeners = ArrayList<IShowcaseListener>()
    private val handler = Handler(Looper.getMainLooper())
    private val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val titleView = TextView(activity)
    private val contentView = TextView(activity)
    private val dismissButton = Button(activity).apply {
        id = resources.getIdentifier("button_dismiss", "id", activity.packageName).takeIf { it != 0 } ?: View.generateViewId()
        visibility = View.GONE
    }
    private val endImage = ImageView(activity).apply { visibility = View.GONE }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private var config = ShowcaseConfig()
    private var target: View? = null
    private var circle = true
    private var cornerRadius = 0f
    private var shapePadding = 10
    private var dismissOnTouch = false
    private var fade = false
    private var prefs: PrefsManager? = null
    private var dismissed = false

    init {
        setWillNotDraw(false)
        box.addView(titleView)
        box.addView(contentView)
        box.addView(dismissButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val margin = (24 * resources.displayMetrics.density).toInt()
        addView(box, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { setMargins(margin, margin, margin, margin) })
        addView(endImage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        dismissButton.setOnClickListener { hide() }
    }

    internal fun setConfig(config: ShowcaseConfig) {
        this.config = config
        if (config.titleTextAppearance != 0) titleView.setTextAppearance(config.titleTextAppearance)
        if (config.contentTextAppearance != 0) contentView.setTextAppearance(config.contentTextAppearance)
        config.titleTextColor?.let { titleView.setTextColor(it) }
        config.contentTextColor?.let { contentView.setTextColor(it) }
        config.dismissTextColor?.let { dismissButton.setTextColor(it) }
        config.dismissButtonColor?.let { dismissButton.backgroundTintList = ColorStateList.valueOf(it) }
    }

    fun addShowcaseListener(showcaseListener: IShowcaseListener) {
        listeners.add(showcaseListener)
    }

    /** Shows the showcase after the configured delay; false when it is single-use and was already shown. */
    fun show(activity: Activity): Boolean {
        if (prefs?.hasFired() == true) return false
        handler.postDelayed({
            if (activity.isFinishing || parent != null) return@postDelayed
            placeContent()
            (activity.window.decorView as ViewGroup).addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            if (fade) { alpha = 0f; animate().alpha(1f).setDuration(FADE_MS).start() }
            listeners.toList().forEach { it.onShowcaseDisplayed(this) }
        }, config.delay)
        return true
    }

    private fun hide() {
        if (dismissed) return
        dismissed = true
        // This stub records a single-use showcase as shown only when it is dismissed, so one still
        // on screen when the activity closes is shown again next time. The library marks it as
        // fired inside show, as soon as it passes the hasFired check.
        prefs?.setFired()
        (parent as? ViewGroup)?.removeView(this)
        listeners.toList().forEach { it.onShowcaseDismissed(this) }
    }

    /** Puts the texts below the target when it is in the upper half of the screen, else above it. */
    private fun placeContent() {
        val view = target ?: return
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val height = activity.window.decorView.height
        val params = box.layoutParams as LayoutParams
        if (location[1] + view.height / 2 < height / 2) {
            params.gravity = Gravity.TOP
            params.topMargin = location[1] + view.height + shapePadding
        } else {
            params.gravity = Gravity.BOTTOM
            params.bottomMargin = height - location[1] + shapePadding
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dismissOnTouch && event.action == MotionEvent.ACTION_UP) hide()
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(config.maskColour)
        target?.let { view ->
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val own = IntArray(2).also { getLocationInWindow(it) }
            val rect = RectF(
                (at[0] - own[0] - shapePadding).toFloat(), (at[1] - own[1] - shapePadding).toFloat(),
                (at[0] - own[0] + view.width + shapePadding).toFloat(), (at[1] - own[1] + view.height + shapePadding).toFloat()
            )
            if (circle) canvas.drawCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, clearPaint)
            else canvas.drawRoundRect(rect, cornerRadius, cornerRadius, clearPaint)
        }
        canvas.restoreToCount(layer)
        super.dispatchDraw(canvas)
    }

    class Builder(activity: Activity?) {
        private val showcase = MaterialShowcaseView(activity ?: throw IllegalArgumentException("No activity"))

        fun setConfing(config: ShowcaseConfig) = apply { showcase.setConfig(config) }
        fun setTarget(target: View) = apply { showcase.target = target }
        fun setTitleText(resId: Int) = apply { showcase.titleView.setText(resId) }
        fun setContentText(resId: Int) = apply { showcase.contentView.setText(resId) }
        fun setTitleTextGravity(gravity: Int) = apply { showcase.titleView.gravity = gravity }
        fun setContentTextGravity(gravity: Int) = apply { showcase.contentView.gravity = gravity }
        fun setDismissButtonGravity(gravity: Int) = apply { (showcase.dismissButton.layoutParams as LinearLayout.LayoutParams).gravity = gravity }
        fun setDismissText(resId: Int) = apply { showcase.dismissButton.setText(resId); showcase.dismissButton.visibility = View.VISIBLE }
        fun setShapePadding(padding: Int) = apply { showcase.shapePadding = padding }
        fun setDismissOnTouch(dismissOnTouch: Boolean) = apply { showcase.dismissOnTouch = dismissOnTouch }
        fun singleUse(showcaseID: String) = apply { showcase.prefs = PrefsManager(showcase.activity, showcaseID) }
        fun withCircleShape() = apply { showcase.circle = true }
        fun withRectangleShape(cornerRadius: Int) = apply { showcase.circle = false; showcase.cornerRadius = cornerRadius.toFloat() }
        /**
         * fullWidth is ignored in this stub, so the rectangle always hugs the target plus
         * shapePadding. In the library, true stretches the rectangle across the whole width of the
         * view.
         */
        fun withRectangleShape(fullWidth: Boolean) = apply { showcase.circle = false }
        fun useFadeAnimation() = apply { showcase.fade = true }
        fun setEndImage(resId: Int) = apply { showcase.endImage.setImageResource(resId); showcase.endImage.visibility = View.VISIBLE }
        fun setEndImageGravity(gravity: Int) = apply { (showcase.endImage.layoutParams as LayoutParams).gravity = gravity or Gravity.END }
        fun setEndImageMargins(start: Int, top: Int, end: Int, bottom: Int) =
            apply { (showcase.endImage.layoutParams as LayoutParams).apply { marginStart = start; topMargin = top; marginEnd = end; bottomMargin = bottom } }
        fun build() = showcase
        fun show(activity: Activity?) = showcase.also { if (activity != null) it.show(activity) }
    }

    private companion object {
        const val FADE_MS = 300L
    }
}
