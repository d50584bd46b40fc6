// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, the fork this app calls): only the members this app calls.
package uk.co.deanwild.materialshowcaseview

import android.graphics.Color

/** Look and timing shared by showcases. */
class ShowcaseConfig {
    internal var titleTextAppearance = 0
    internal var contentTextAppearance = 0
    internal var titleTextColor: Int? = null
    internal var contentTextColor: Int? = null
    internal var maskColour = Color.parseColor("#dd335075")
    internal var delay = 0L
    internal var dismissTextColor: Int? = null
    internal var dismissButtonColor: Int? = null

    fun setTitleTextAppearance(resId: Int) { titleTextAppearance = resId }
    fun setContentTextAppearance(resId: Int) { contentTextAppearance = resId }
    fun setTitleTextColor(color: Int) { titleTextColor = color }
    fun setContentTextColor(color: Int) { contentTextColor = color }
    fun setMaskColour(color: Int) { maskColour = color }
    fun setDelay(delay: Long) { this.delay = delay }
    fun setDismissTextColor(color: Int) { dismissTextColor = color }
    fun setDismissButtonColor(color: Int) { dismissButtonColor = color }
}

/** Told when a showcase is shown and when it is dismissed. */
interface IShowcaseListener {
    fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView)
    fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?)
}

/** Remembers in SharedPreferences which single-use showcases (and sequences) have been shown. */
internal class PrefsManager(context: android.content.Context, private val id: String?) {
    private val prefs = context.getSharedPreferences("material_showcaseview_prefs", android.content.Context.MODE_PRIVATE)

    fun hasFired() = id != null && prefs.getBoolean("status_$id", false)

    fun setFired() {
        if (id != null) prefs.edit().putBoolean("status_$id", true).apply()
    }
}
