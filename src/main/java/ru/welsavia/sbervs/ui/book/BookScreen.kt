/*
 * Shows one book material: the presentation model is resolved through Koin with the material id
 * taken from the argument bundle, and onBindPresentationModel subscribes widgets to the model's
 * observables while button, toolbar and dialog clicks are passed back to its consumers. The cover
 * image depends on both the material and the transition-ended flag that onChangeEnded feeds in, so
 * it is loaded once with a fixed rounded size during the shared-element transition and again once
 * it ends. Listen and read button visibility decide each other's backgrounds and start a first-run
 * showcase tour. The download dialog is kept in a field so that later item updates reach the open
 * instance.
 */
package ru.welsavia.sbervs.ui.book

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.Toolbar

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.view.clicks

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import org.koin.standalone.StandAloneContext

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.common.extensions.color
import ru.welsavia.sbervs.common.extensions.spannedFromHtmlReplaceHeaders
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.common.animation.ClearableSharedElementChangeHandler
import ru.welsavia.sbervs.ui.downloads.downloaddialog.DownloadDialog
import ru.welsavia.sbervs.ui.placeholder.PlaceholderView

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class BookScreen(arg: Bundle) : Screen<BookPm>(arg), DownloadDialog.ResponseListener {

    /**
     * Set once the showcase sequence starts, so later listen-button visibility emissions on this
     * screen instance do not start the tour again.
     */
    private var showcaseWasShowed = false

    private val showcaseHelper: ShowcaseHelper = StandAloneContext.koinContext.get()

    /**
     * The dialog opened last; it is replaced on each showDownloadManager emission and receives
     * changed item positions from downloadChanged.
     */
    private var downloadManagerDialog: DownloadDialog? = null

    /**
     * The shared-element transition is keyed by the screen_transition_name_image string; the !!
     * throws if the source controller has no application context.
     */
    override fun getChangeHandler(from: Controller): ControllerChangeHandler =
        ClearableSharedElementChangeHandler(from.applicationContext!!.getString(R.string.screen_transition_name_image))

    companion object {
        private const val ARG_MATERIAL_ID = "material_id"
        private const val DOWNLOAD_DIALOG_TAG = "download_dialog_tag"

        // The id goes into the argument bundle and is read back in providePresentationModel.
        fun newInstance(materialId: Int): BookScreen {
            val args = Bundle()
            args.putInt(ARG_MATERIAL_ID, materialId)
            return BookScreen(args)
        }
    }

    override fun providePresentationModel(): BookPm {
        val koinContext = StandAloneContext.koinContext
        // The property is set before get(), so the BookPm resolution that follows sees this
        // screen's material id rather than one left from an earlier screen.
        koinContext.setProperty("book_screen_material_id", args.getInt(ARG_MATERIAL_ID))
        return koinContext.get()
    }

    override val screenLayout = R.layout.screen_book

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.title_knowledge_center)
            setNavigationIcon(R.drawable.ic_arrow_back)
            inflateMenu(R.menu.material_menu)
            setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }
        }
        view.findViewById<PlaceholderView>(R.id.placeholder).setBackgroundColor(context!!.resources.color(R.color.white))
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)
        // Reports the end of the screen change to the model; the image binding below listens on
        // transitionChangeIsEnded.
        passTo(presentationModel.transitionChangeWasEnded.consumer)
    }

    override fun onBindPresentationModel(view: View, pm: BookPm) {
        // combineLatest emits only after both streams have emitted, then on each change of either,
        // so a material that arrives mid-transition loads with isEnded = false and loads again
        // when the flag turns true.
        Observable.combineLatest(
            pm.material.observable,
            pm.transitionChangeIsEnded.observable,
            BiFunction<MaterialBook, Boolean, Pair<MaterialBook, Boolean>> { material, changeIsEnded ->
                material to changeIsEnded
            }
        ).bindTo { (material, isEnded) ->
            val scaleType = if (isEnded) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            view.findViewById<ImageView>(R.id.bookImage).scaleType = scaleType
            // The drawable already shown is reused as the placeholder, so the second load keeps
            // the current picture until the new one is ready; the bundled placeholder is used only
            // when the view is empty.
            val imagePlaceholder: Drawable? =
                view.findViewById<ImageView>(R.id.bookImage).drawable
                    ?: context!!.getDrawable(R.drawable.material_placeholder)
            val width = resources!!.getDimensionPixelSize(R.dimen.book_image_width)
            val height = resources!!.getDimensionPixelSize(R.dimen.book_image_height)
            // Glide's RequestOptions calls change the same instance and return it, so returning
            // this keeps the size and transforms applied inside the if.
            val options = RequestOptions().placeholder(imagePlaceholder).run {
                // During the transition the image is forced to book_image_width ×
                // book_image_height, center-cropped with small rounded corners; afterwards no size
                // or transform is set, and the CENTER_CROP scale type chosen above decides the
                // fit.
                if (!isEnded) {
                    override(width, height).transforms(
                        CenterCrop(),
                        RoundedCorners(resources!!.getDimensionPixelSize(R.dimen.poster_corner_radius_small))
                    )
                }
                this
            }
            Glide.with(context!!).load(material.image)
                .apply(options)
                .into(view.findViewById<ImageView>(R.id.bookImage))
        }

        pm.material.observable.bindTo {
            view.findViewById<TextView>(R.id.authorText).run {
                // The author view is made visible and filled only for a non-empty author; a null
                // or empty author leaves its visibility and text as they were.
                if (!it.author.isNullOrEmpty()) {
                    visible(true)
                    text = it.author
                }
            }
            view.findViewById<TextView>(R.id.titleText).text = it.title
            view.findViewById<TextView>(R.id.descriptionText).run {
                // Lets links in the HTML description be tapped.
                movementMethod = LinkMovementMethod.getInstance()
                text = it.description?.spannedFromHtmlReplaceHeaders()
            }
            view.findViewById<TextView>(R.id.ratingCountText).text = view.context!!
                .getString(R.string.screen_book_card_count, it.ratingCount)
            // A null rating leaves the bar's current value.
            it.rating?.let {
                view.findViewById<AppCompatRatingBar>(R.id.ratingBar).rating = it
            }
        }

        // The rating count and the rating bar follow one visibility stream, so they are shown or
        // hidden together.
        pm.ratingVisibility.observable.bindTo(RxView.visibility(view.findViewById<TextView>(R.id.ratingCountText)))
        pm.ratingVisibility.observable.bindTo(RxView.visibility(view.findViewById<AppCompatRatingBar>(R.id.ratingBar)))

        pm.listenButtonVisibility.observable.bindTo { listenVisible ->
            view.findViewById<AppCompatButton>(R.id.listenButton).visible(listenVisible)
            view.findViewById<TextView>(R.id.labelOne).visible(listenVisible)
            // Called on every emission; the flags inside initShowcase keep the tour to one run.
            initShowcase(view, listenVisible)
            // With the listen button beside it, the read button gets the right-half rounded
            // background, otherwise a fully rounded one; the read visibility binding below does
            // the mirror for the listen button.
            view.findViewById<AppCompatButton>(R.id.readButton).background =
                resources!!.getDrawable(if (listenVisible) R.drawable.bg_rounded_button_right else R.drawable.bg_rounded_button, null)
        }

        pm.readButtonVisibility.observable.bindTo { readVisible ->
            view.findViewById<AppCompatButton>(R.id.readButton).visible(readVisible)
            view.findViewById<TextView>(R.id.labelTwo).visible(readVisible)
            view.findViewById<AppCompatButton>(R.id.listenButton).background =
                resources!!.getDrawable(if (readVisible) R.drawable.bg_rounded_button_left else R.drawable.bg_rounded_button, null)
        }

        pm.errorCommand.observable.bindTo { Toast.makeText(context, R.string.screen_book_loading_error, Toast.LENGTH_SHORT).show() }

        // true shows the progress indicator; false hides the placeholder entirely.
        pm.showLoadProgress.observable.bindTo {
            if (it) {
                view.findViewById<PlaceholderView>(R.id.placeholder).showProgress()
            } else {
                view.findViewById<PlaceholderView>(R.id.placeholder).hidePlaceholder()
            }
        }

        pm.showDownloadManager.observable.bindTo {
            // Any earlier dialog is dismissed before a new one is created, so the field refers to
            // the only dialog shown; the list is copied into an ArrayList for newInstance.
            downloadManagerDialog?.dismissDialog()
            downloadManagerDialog =
                DownloadDialog.newInstance(DOWNLOAD_DIALOG_TAG, ArrayList(it), this).apply {
                    showDialog(this@BookScreen.router, DOWNLOAD_DIALOG_TAG)
                }
        }

        pm.downloadsNotFound.observable.bindTo {
            Toast.makeText(context, R.string.dialog_download_downloads_not_found, Toast.LENGTH_LONG).show()
        }

        // Positions are forwarded only while the dialog is attached; otherwise they are dropped.
        pm.downloadChanged.observable.bindTo { position ->
            downloadManagerDialog?.takeIf { it.isAttached }?.notifyItemChanged(position)
        }

        pm.downloadError.observable.bindTo { Toast.makeText(context!!, R.string.dialog_download_download_error, Toast.LENGTH_SHORT).show() }

        //===== Bind viewActions to pm ======
        view.findViewById<AppCompatButton>(R.id.readButton).clicks().bindTo(pm.readButtonClicks.consumer)
        view.findViewById<AppCompatButton>(R.id.listenButton).clicks().bindTo(pm.listenButtonClicks.consumer)

        // Ids other than download and share are ignored, but every click is still reported as
        // handled by returning true.
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_download -> passTo(pm.downloadButtonClicks.consumer)
                R.id.menu_share_material -> passTo(pm.shareMaterialMenuButtonClicks.consumer)
            }
            return@setOnMenuItemClickListener true
        }
    }

    /**
     * The tag is not checked, since this screen opens dialogs only under DOWNLOAD_DIALOG_TAG.
     */
    override fun onMaterialSourceClick(tag: String, materialSourceDownload: MaterialSourceDownload) {
        passTo(materialSourceDownload, presentationModel.materialSourceClicked.consumer)
    }

    override fun onCancelClick(tag: String, materialSourceDownload: MaterialSourceDownload) {
        passTo(materialSourceDownload, presentationModel.cancelClicked.consumer)
    }

    /**
     * Runs only on first install and only once per screen instance. The listen-button step is
     * added only when that button is visible, followed by the share and download steps in that
     * order; the singleUse keys let the library skip a step that has already been shown.
     */
    private fun initShowcase(view: View, withListenButton: Boolean) {
        if (showcaseHelper.isFirstInstall && !showcaseWasShowed) {
            val sequence = MaterialShowcaseSequence(activity)
            sequence.setConfig(showcaseHelper.defaultConfig)
            if (withListenButton) {
                sequence.addSequenceItem(
                    MaterialShowcaseView.Builder(activity)
                        .setConfing(showcaseHelper.defaultConfig)
                        .setTarget(view.findViewById<AppCompatButton>(R.id.listenButton))
                        .setTitleText(R.string.screen_book_showcase_title)
                        .setTitleTextGravity(Gravity.CENTER_HORIZONTAL)
                        .setShapePadding(0)
                        .setDismissOnTouch(true)
                        .singleUse("showcase_material_listen")
                        .withRectangleShape(resources!!.getDimensionPixelOffset(R.dimen.rounded_button_radius))
                        .useFadeAnimation()
                        .build()
                )
            }
            // The share and download steps target the menu item views inside the toolbar, so the
            // menu inflated in onInitView must already be laid out.
            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(activity)
                    .setConfing(showcaseHelper.defaultConfig)
                    .setTarget(view.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.menu_share_material))
                    .setTitleText(R.string.screen_material_showcase_share_title)
                    .setContentText(R.string.screen_material_showcase_share_content)
                    .setTitleTextGravity(Gravity.CENTER_HORIZONTAL)
                    .setContentTextGravity(Gravity.CENTER_HORIZONTAL)
                    .setDismissButtonGravity(Gravity.CENTER_HORIZONTAL)
                    .singleUse("showcase_share")
                    .setDismissText(R.string.next)
                    .withCircleShape()
                    .useFadeAnimation()
                    .build()
                    .apply { addShowcaseListener(showcaseHelper.styledButtonListener) })
            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(activity)
                    .setConfing(showcaseHelper.defaultConfig)
                    .setTarget(view.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.menu_download))
                    .setTitleText(R.string.screen_book_showcase_download_title)
                    .setContentText(R.string.screen_book_showcase_download_content)
                    .setTitleTextGravity(Gravity.CENTER_HORIZONTAL)
                    .setContentTextGravity(Gravity.CENTER_HORIZONTAL)
                    .setDismissButtonGravity(Gravity.CENTER_HORIZONTAL)
                    .singleUse("showcase_downloads")
                    .setDismissText(R.string.next)
                    .withCircleShape()
                    .useFadeAnimation()
                    .build()
                    .apply { addShowcaseListener(showcaseHelper.styledButtonListener) })
            // The flag is set right after start, so a listen-visibility change that arrives later
            // does not build a second sequence, even one without the listen step.
            sequence.start()
            showcaseWasShowed = true
        }
    }
}
