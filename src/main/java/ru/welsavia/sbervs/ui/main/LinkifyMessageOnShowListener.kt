package ru.welsavia.sbervs.ui.main

import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

internal class LinkifyMessageOnShowListener(
    private val dialog: AlertDialog
): DialogInterface.OnShowListener {
    /**
     * The message view is looked up on show; a missing window or view is skipped. Web URLs become
     * tappable links.
     */
    override fun onShow(di: DialogInterface) {
        dialog.window?.findViewById<TextView>(android.R.id.message)?.apply {
            autoLinkMask = Linkify.WEB_URLS
            // The mask links only text set from now on, so the message already shown is linked here.
            Linkify.addLinks(this, Linkify.WEB_URLS)
            movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
