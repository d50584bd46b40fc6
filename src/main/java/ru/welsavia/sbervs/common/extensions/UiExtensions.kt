/*
 * Helper extensions for Android UI code: inflating layouts, switching visibility, resolving
 * colors, tinting images, measuring the display, showing and hiding the soft keyboard, reading
 * window insets once, turning HTML into Spanned text and showing toasts. Several helpers check
 * Build.VERSION.SDK_INT, calling the newer API where it exists and a deprecated one on older
 * releases. The helpers keep no shared state and can be called in any order.
 */
package ru.welsavia.sbervs.common.extensions

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.TintAwareDrawable

/**
 * Passing this group as the parent lets the layout params in the XML be resolved against it; with
 * attachToRoot false the new view is returned unattached, with true it is added and the group
 * itself is returned.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun View.visible(visible: Boolean, useGone: Boolean = true) {
    // GONE frees the view's layout space, INVISIBLE keeps it; for example visible(false, useGone =
    // false) hides the view but leaves a gap.
    visibility = if (visible) View.VISIBLE else if (useGone) View.GONE else View.INVISIBLE
}

@ColorInt
fun Resources.color(@ColorRes colorRes: Int): Int {
    // On API 23 and later the two-argument getColor is used with a null theme; older releases only
    // have the one-argument form.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getColor(colorRes, null)
    } else {
        @Suppress("DEPRECATION")
        getColor(colorRes)
    }
}

fun ImageView.tintSrc(@ColorRes colorRes: Int) {
    // Wrapping gives a drawable that DrawableCompat can tint on every API level, and the wrapped
    // copy must be set back on the view to take effect.
    val wrappedDrawable = DrawableCompat.wrap(drawable)

    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, colorRes))

    setImageDrawable(wrappedDrawable)

    // Redraw tint-aware drawables so the new tint is applied
    if (wrappedDrawable is TintAwareDrawable) invalidate()
}

fun Activity.getScreenHeight(): Int {
    val size = Point()
    // getSize fills the point with the display size in pixels, x being the width and y the height.
    windowManager.defaultDisplay.getSize(size)
    return size.y
}

fun Activity.getScreenWidth(): Int {
    val size = Point()
    windowManager.defaultDisplay.getSize(size)
    return size.x
}

fun View.showKeyboard() {
    val showSoftKeyboardRunnable = {
        if (requestFocus()) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            imm.showSoftInput(this, 0)
        }
    }

    // Runs once now and again after the view's posted message is handled, covering the case where
    // the view cannot take focus yet on the first try.
    showSoftKeyboardRunnable()
    post { showSoftKeyboardRunnable() }
}

fun View.hideKeyboard() {
    val hideSoftKeyboardRunnable = {
        clearFocus()

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    hideSoftKeyboardRunnable()
    post { hideSoftKeyboardRunnable() }
}

fun View.calculateWindowInsets(lambda: (left: Int, top: Int, right: Int, bottom: Int) -> Unit) {
    // The listener handles only the first insets it gets: it passes the four system window insets
    // to the lambda, removes itself and returns the insets unconsumed so child views still receive
    // them.
    setOnApplyWindowInsetsListener { _, insets ->
        lambda(
            insets.systemWindowInsetLeft,
            insets.systemWindowInsetTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )
        setOnApplyWindowInsetsListener(null)
        insets
    }
    // Asks for a new insets pass, so the listener runs even if insets were already dispatched
    // earlier.
    requestApplyInsets()
}

// Turns every h1-h6 header tag into h5
fun String.spannedFromHtmlReplaceHeaders() = spannedFromHtml(
    replace(
        "<(/)?h[1-6]>".toRegex(RegexOption.IGNORE_CASE)
    ) { matchResult -> "<${matchResult.groupValues[1]}h5>" }
)

fun spannedFromHtml(source: String): Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // Compact mode separates block elements with a single newline.
    Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT)
} else {
    @Suppress("DEPRECATION")
    Html.fromHtml(source)
}

fun TextView.setTextAppearanceCompat(@StyleRes res: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(res)
    } else {
        @Suppress("DEPRECATION")
        setTextAppearance(context, res)
    }
}

fun Activity.setStatusBarColor(@ColorRes colorResId: Int) {
    @ColorInt val statusBarColor = resources.color(colorResId)
    window.statusBarColor = statusBarColor
}

fun Context.toast(message: String, toastDelay: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, toastDelay).show()
}

/**
 * Resolves the string resource and hands it to the String overload, so both show the toast the
 * same way.
 */
fun Context.toast(@StringRes message: Int, toastDelay: Int = Toast.LENGTH_SHORT) {
    val text = resources.getString(message)
    toast(text, toastDelay)
}
