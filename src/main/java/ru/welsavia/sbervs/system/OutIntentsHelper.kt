/*
 * Launches other apps from the given Context: the app's store page, the dialer, a browser custom
 * tab with optional headers, a mail client and share choosers. Each intent gets
 * FLAG_ACTIVITY_NEW_TASK because the Context need not be an activity. Each launch first checks
 * that some activity resolves the intent. Methods that return Boolean report false instead of
 * starting an intent nothing can handle.
 */
package ru.welsavia.sbervs.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser

import androidx.browser.customtabs.CustomTabsIntent

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.network.NetworkConfig

class OutIntentsHelper(private val context: Context, private val networkConfig: NetworkConfig) {

    fun openGooglePlayAppPage() {
        val appPackageName = context.packageName
        // A package name a.b gives the store prefix followed by a.b.
        val linkToGooglePlay = "$MARKET_PAGE_HTTPS_URI_PREFIX$appPackageName"

        val googlePlayIntent = Intent(Intent.ACTION_VIEW, Uri.parse(linkToGooglePlay))

        checkAndStartActivity(
            addOutFlags(googlePlayIntent)
        )
    }

    fun openDialer(phone: String): Boolean {
        val dialIntent = Intent(Intent.ACTION_DIAL).apply {
            // Uri.fromParts encodes the number as the tel URI's scheme-specific part.
            data = Uri.fromParts("tel", phone, null)
        }
        return checkAndStartActivity(
            addOutFlags(dialIntent)
        )
    }

    /**
     * Returns true only after launching. A null headers map sends no extra headers.
     */
    fun openLink(link: String, extraHeaders: Map<String, String>?): Boolean {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        addOutFlags(customTabsIntent.intent)

        if (extraHeaders != null) {
            // Each header goes into a bundle under Browser.EXTRA_HEADERS, which browsers that
            // honor it send with the request.
            val bundle = Bundle()
            for ((key, value) in extraHeaders) {
                bundle.putString(key, value)
            }
            customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, bundle)
        }

        // Returns false without launching when nothing resolves the custom tab intent for this link.
        val uri = Uri.parse(link)
        // The URL is set as the intent data before the check, so resolution considers a handler
        // for this link.
        customTabsIntent.intent.data = uri
        return if (customTabsIntent.intent.checkActivity()) {
            customTabsIntent.launchUrl(context, uri)
            true
        } else {
            false
        }
    }

    fun openMail(eMail: String): Boolean {
        val mailUri = Uri.fromParts("mailto", eMail, null)
        // ACTION_SENDTO with a mailto URI targets mail apps rather than every share target.
        val mailIntent = Intent(Intent.ACTION_SENDTO, mailUri)

        return checkAndStartActivity(
            addOutFlags(mailIntent)
        )
    }


    fun shareApp() {
        val appPackageName = context.packageName
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // The shared text is the app's store page link.
            val shareContent =
                "$MARKET_PAGE_HTTPS_URI_PREFIX$appPackageName"

            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_name_app))
            putExtra(Intent.EXTRA_TEXT, shareContent)
        }
        val chooseIntent =
            Intent.createChooser(shareIntent, context.getString(R.string.share_name_app))

        checkAndStartActivity(
            addOutFlags(chooseIntent)
        )
    }

    fun shareMaterial(materialId: Int) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // With shareMaterialUrl U and id 42, the shared text is U42/view.
            val shareContent = "${networkConfig.shareMaterialUrl}$materialId$SHARE_MATERIAL_URL_POSTFIX"

            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_name_app))
            putExtra(Intent.EXTRA_TEXT, shareContent)
        }
        val chooseIntent =
            Intent.createChooser(shareIntent, context.getString(R.string.share_name_app))

        checkAndStartActivity(addOutFlags(chooseIntent))
    }

    /**
     * Assigning flags replaces any flags already on the intent with NEW_TASK before the optional
     * extras are added.
     */
    private fun addOutFlags(intent: Intent, clearTop: Boolean = false, notForRecents: Boolean = false): Intent {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (notForRecents) intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        return intent
    }

    /**
     * resolveActivity returns null when no installed activity handles the intent.
     */
    private fun Intent.checkActivity() = resolveActivity(context.packageManager) != null

    private fun checkAndStartActivity(activityIntent: Intent): Boolean {
        return if (activityIntent.checkActivity()) {
            context.startActivity(activityIntent)
            true
        } else {
            false
        }
    }

    companion object {
        private const val MARKET_PAGE_HTTPS_URI_PREFIX = "https://play.google.com/store/apps/details?id="
        private const val SHARE_MATERIAL_URL_POSTFIX = "/view"
    }
}
