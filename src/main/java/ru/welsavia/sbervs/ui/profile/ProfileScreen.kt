/*
 * Builds the profile screen: it inflates the profile layout, gets its presentation model from Koin
 * and connects the two in both directions. Clicks on the toolbar logout item, change-avatar,
 * share, feedback and support views go to the model's actions. The model's user data fills the
 * name fields and the avatar. The model's logout and feedback dialogs are built here as
 * AlertDialogs, and their buttons send the user's choice back through DialogControl. onInitView
 * prepares the toolbar, and onBindPresentationModel then attaches every binding to the view.
 */
package ru.welsavia.sbervs.ui.profile

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.bluelinelabs.conductor.Controller
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.appcompat.itemClicks

import kotlinx.android.synthetic.main.screen_profile.view.*

import me.dmdev.rxpm.widget.DialogControl

import org.koin.standalone.StandAloneContext

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.RateButtons
import ru.welsavia.sbervs.ui.common.Screen

class ProfileScreen : Screen<ProfilePm>() {

    override val screenLayout = R.layout.screen_profile

    override fun onInitView(view: View, savedViewState: Bundle?) {
        // Conductor's RETAIN_DETACH keeps this view alive while the controller is detached; it is
        // set before the base setup runs.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH

        super.onInitView(view, savedViewState)
        view.toolbar.inflateMenu(R.menu.logout_menu)
        view.toolbar.setTitle(R.string.title_profile)
    }

    override fun providePresentationModel(): ProfilePm = StandAloneContext.koinContext.get()

    override fun onBindPresentationModel(view: View, pm: ProfilePm) {
        // Only the logout menu item passes the filter, and map turns each click into Unit before
        // it is fed to the model.
        val toolbarMenuClicks = view.toolbar
            .itemClicks()
            .filter { it.itemId == R.id.menu_logout }
            .map { }

        bindTo(
            toolbarMenuClicks,
            pm.logOutButtonClicks
        )

        // The lambda only builds the dialog. The positive button sends true and the negative
        // button sends false.
        bindTo(
            pm.logOutDialog
        ) { _, dialog ->
            AlertDialog.Builder(context!!)
                .setMessage(R.string.screen_home_log_out_dialog_message)
                .setPositiveButton(R.string.screen_home_log_out_dialog_positive) { _, _ ->
                    dialog.sendResult(true)
                }
                .setNegativeButton(R.string.screen_home_log_out_dialog_negative) { _, _ ->
                    dialog.sendResult(false)
                }
                .create()
        }

        bindTo(
            pm.userData
        ) { user ->
            view.lastNameText.text = user.name.substringBefore(" ")
            view.firstNameText.text = user.name.substringAfter(" ")

            // Disk and memory caching are both off, so every bind reloads the avatar from its
            // source. A failed load shows the placeholder.
            Glide
                .with(view)
                .load(user.avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.avatar_placeholder)
                .into(view.avatarProfile)
        }

        // context!! assumes the controller is attached here.
        view.changeImageButton.text = underlineText(context!!.getString(R.string.profile_change_image_button))
        bindTo(
            view.changeImageButton.clicks(),
            pm.changeAvatarButtonClicks
        )

        bindTo(
            view.shareAppView.clicks(),
            pm.shareAppButtonClicks
        )

        bindTo(
            view.feedbackAppView.clicks(),
            pm.feedbackButtonClicks
        )

        bindTo(
            pm.feedbackDialog
        ) { _, button ->
            createAlertDialogForFeedbackRequest(button)
        }

        bindTo(
            view.technicalSupportView.clicks(),
            pm.technicalSupportButtonClicks
        )
    }

    /**
     * Because the dialog is not cancelable, it closes only through one of its three buttons, and
     * each button sends a RateButtons result.
     */
    private fun createAlertDialogForFeedbackRequest(dialogControl: DialogControl<Unit, RateButtons>): AlertDialog {
        return AlertDialog.Builder(context!!)
            .setMessage(R.string.feedback_dialog_title)
            .setPositiveButton(R.string.feedback_dialog_like_button) { _, _ ->
                dialogControl.sendResult(RateButtons.LIKE)
            }
            .setNegativeButton(R.string.feedback_dialog_improve_button) { _, _ ->
                dialogControl.sendResult(RateButtons.IMPROVE)
            }
            .setNeutralButton(R.string.feedback_dialog_cancel_button) { dialog, _ ->
                dialogControl.sendResult(RateButtons.CANCEL)
                // The CANCEL result is sent first, and then the dialog is dismissed.
                dialog.cancel()
            }
            .setCancelable(false)
            .create()
    }

    private fun underlineText(text: String): SpannableString {
        val content = SpannableString(text)
        // The span covers indices 0 to length, which underlines the whole label.
        content.setSpan(UnderlineSpan(), 0, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return content
    }

}
