/*
 * Supplies shared settings for MaterialShowcaseView hints, all built from one Context. The
 * Context's resources give a styled ShowcaseConfig and a listener that restyles the dismiss button
 * once a hint is shown. Its package info tells whether the app has been updated since install. The
 * companion object holds the showcase delay and the string keys for individual hints.
 */
package ru.welsavia.sbervs.common

import android.content.Context
import android.content.pm.PackageManager
import android.view.View

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.color

import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class ShowcaseHelper(private val context: Context) {

    /**
     * Built once when the helper is constructed, so colours and styles reflect the Context's
     * resources at that moment.
     */
    val defaultConfig: ShowcaseConfig = ShowcaseConfig().apply {
        setTitleTextAppearance(R.style.Text_Bold_Highlight)
        setContentTextAppearance(R.style.Text)
        setTitleTextColor(context.resources.color(R.color.white))
        setContentTextColor(context.resources.color(R.color.white))
        setMaskColour(context.resources.color(R.color.black_translucent_87))
        setDelay(DEFAULT_SHOWCASE_DELAY_IN_MILLIS)
        setDismissTextColor(context.resources.color(R.color.white))
        setDismissButtonColor(context.resources.color(R.color.accent))
    }

    /**
     * Runs after a showcase appears, because the dismiss button only exists in the view's
     * hierarchy once it is displayed.
     */
    val styledButtonListener: IShowcaseListener = object : IShowcaseListener {
        override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {
            // The safe call leaves the button unchanged if the view has no such id; the drawable
            // is loaded without a theme.
            showcaseView.findViewById<View>(R.id.button_dismiss)?.background =
                context.resources.getDrawable(R.drawable.bg_rounded_button, null)
        }

        override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView?) {}
    }

    /**
     * Recomputed on every read by querying the package manager.
     */
    val isFirstInstall: Boolean get() {
        return try {
            val firstInstallTime = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .firstInstallTime

            val lastUpdateTime = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .lastUpdateTime

            // The two timestamps stay equal until the app is updated, so any update makes this
            // false.
            firstInstallTime == lastUpdateTime
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // If the package cannot be looked up, it is treated as a first install.
            true
        }
    }

    companion object {
        /**
         * Passed to setDelay in defaultConfig, so each showcase using it waits 500 ms before
         * appearing.
         */
        const val DEFAULT_SHOWCASE_DELAY_IN_MILLIS = 500L

        const val SHOWCASE_FILTER_FAB = "showcase_filter_fab"
        const val SHOWCASE_FILTERS_SEQUENCE = "showcase_filters_sequence"
        const val SHOWCASE_DOWNLOADS = "showcase_downloads"
        const val SHOWCASE_FOLIO_SEQUENCE = "showcase_sequence"
        const val SHOWCASE_FOLIO_CONFIG = "showcase_folio_config"
        const val SHOWCASE_SHARE = "showcase_share"
        const val SHOWCASE_MATERIAL_LISTEN = "showcase_material_listen"
    }
}
