// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, the fork this app calls): only the members this app calls.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity

/**
 * Shows its showcases one after another, each when the previous one is dismissed. With an id the
 * whole sequence is single-use: once every item has been through, it is not shown again.
 */
class MaterialShowcaseSequence @JvmOverloads constructor(private val activity: Activity?, sequenceId: String? = null) {
    private val items = ArrayList<MaterialShowcaseView>()
    private val prefs = activity?.let { PrefsManager(it, sequenceId) }
    private var config: ShowcaseConfig? = null
    private var next = 0

    fun setConfig(config: ShowcaseConfig) {
        this.config = config
    }

    fun addSequenceItem(sequenceItem: MaterialShowcaseView): MaterialShowcaseSequence = apply {
        config?.let { sequenceItem.setConfig(it) }
        sequenceItem.addShowcaseListener(object : IShowcaseListener {
            override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {}
            override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?) = showNext()
        })
        items.add(sequenceItem)
    }

    fun start() {
        if (activity == null || prefs?.hasFired() == true) return
        next = 0
        showNext()
    }

    private fun showNext() {
        val host = activity ?: return
        while (next < items.size) {
            if (items[next++].show(host)) return
        }
        prefs?.setFired()
    }
}
