/*
 * Shows one knowledge-center article in a Conductor controller bound to an ArticlePm. newInstance
 * stores the material id in the arguments, and providePresentationModel passes it to the model
 * through a Koin property before resolving the model. Once bound, the screen renders the model's
 * material, sizes the image according to whether the shared-element transition has ended, which
 * onChangeEnded reports, and forwards toolbar, share and open clicks back to the model.
 */
package ru.welsavia.sbervs.ui.article

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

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
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.visibility
import com.jakewharton.rxbinding3.appcompat.itemClicks

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import org.koin.standalone.get
import org.koin.standalone.getKoin

import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.common.extensions.color
import ru.welsavia.sbervs.common.extensions.spannedFromHtmlReplaceHeaders
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.common.animation.ClearableSharedElementChangeHandler
import ru.welsavia.sbervs.ui.placeholder.PlaceholderView

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

import ru.welsavia.sbervs.R

class ArticleScreen(
    arg: Bundle
) : Screen<ArticlePm>(arg) {

    /**
     * Resolved from Koin when the screen is constructed; initShowcase uses its default config and
     * styled button listener.
     */
    private val showcaseHelper: ShowcaseHelper = get()

    override val screenLayout: Int = R.layout.screen_article

    override fun providePresentationModel(): ArticlePm {
        // The presentation model reads the material id from this Koin property
        getKoin().setProperty("article_screen_material_id", args.getInt(ARG_MATERIAL_ID))
        // The property has to be set before get(), otherwise the resolved ArticlePm would not see
        // this screen's material id.
        return get()
    }

    override fun getChangeHandler(from: Controller): ControllerChangeHandler {
        // Read through the source controller's application context, which the force unwrap
        // requires to be non-null at this point.
        val sharedElementTransitionName = from.applicationContext!!
            .getString(R.string.screen_transition_name_image)

        return ClearableSharedElementChangeHandler(sharedElementTransitionName)
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.title_knowledge_center)
        toolbar.inflateMenu(R.menu.material_menu)
        val downloadMenuItem = toolbar.menu.findItem(R.id.menu_download)
        // Only the download item of the shared material_menu is hidden; the share item stays and
        // is bound in onBindPresentationModel.
        downloadMenuItem.isVisible = false
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }

        val placeholderView = view.findViewById<PlaceholderView>(R.id.placeholder)
        placeholderView.setBackgroundColor(context!!.resources.color(R.color.white))
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)
        // changeType is not checked, so the model is notified at the end of every change, whether
        // pushing or popping.
        passTo(presentationModel.transitionChangeWasEnded.consumer)
    }

    override fun onBindPresentationModel(view: View, pm: ArticlePm) {
        initShowcase(view)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.itemClicks()
            .filter { item -> item.itemId == R.id.menu_share_material }
            .map { Unit } bindTo pm.shareMaterialMenuButtonClicks

        // combineLatest emits only once both streams have a value, then again on every new
        // material or transition flag, reloading the image each time.
        Observable.combineLatest(
            pm.material.observable,
            pm.transitionChangeIsEnded.observable,
            BiFunction { material: MaterialArticle, isEnded: Boolean -> material to isEnded }
        ) bindTo { (material, isEnded) ->
            val scaleType = if (isEnded) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER

            val articleImage = view.findViewById<ImageView>(R.id.articleImage)
            articleImage.scaleType = scaleType

            // Reusing the drawable already shown as the placeholder keeps the image on screen
            // during the reload instead of flashing material_placeholder.
            val placeholder = articleImage.drawable ?: context!!.getDrawable(R.drawable.material_placeholder)

            val width = resources!!.getDimensionPixelSize(R.dimen.article_image_width)
            val height = resources!!.getDimensionPixelSize(R.dimen.article_image_height)

            Glide.with(context!!)
                .load(material.image)
                .apply(RequestOptions()
                    .placeholder(placeholder)
                    .apply {
                        // Before the transition ends, the image loads at the fixed article_image
                        // size with centre crop and rounded corners; after it ends, no size
                        // override or transform is added.
                        if (!isEnded) {
                            val cornerRadius = resources!!.getDimensionPixelSize(R.dimen.poster_corner_radius_small)
                            override(width, height)
                                .transforms(CenterCrop(), RoundedCorners(cornerRadius))
                        }
                    }
                )
                .into(view.findViewById<ImageView>(R.id.articleImage))
        }

        // The author line is hidden when author is null or empty.
        pm.material.observable bindTo { material ->
            if (!material.author.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.authorArticleText).visible(true)

                view.findViewById<TextView>(R.id.authorArticleText).text = material.author
            } else {
                view.findViewById<TextView>(R.id.authorArticleText).visible(false)
            }

            view.findViewById<TextView>(R.id.titleArticleText).text = material.title

            view.findViewById<TextView>(R.id.descriptionArticleText).apply {
                // Lets links inside the HTML description respond to taps.
                movementMethod = LinkMovementMethod.getInstance()

                // A null description sets null text, which clears the view.
                text = material.description?.spannedFromHtmlReplaceHeaders()
            }

            view.findViewById<TextView>(R.id.ratingCountArticleText).text =
                view.context.getString(R.string.screen_article_card_count, material.ratingCount)

            // A null rating leaves the bar at whatever value it already had.
            material.rating
                ?.let {
                    view.findViewById<AppCompatRatingBar>(R.id.ratingArticleBar).rating = it
                }
        }

        // One visibility stream drives both the rating count and the bar, so they show and hide
        // together.
        pm.ratingVisibility.observable bindTo view.findViewById<TextView>(R.id.ratingCountArticleText).visibility()
        pm.ratingVisibility.observable bindTo view.findViewById<AppCompatRatingBar>(R.id.ratingArticleBar).visibility()

        view.findViewById<AppCompatButton>(R.id.openArticleButton).clicks() bindTo pm.openArticleButtonClicks
    }

    private fun initShowcase(view: View) {
        // With singleUse, the hint is shown once for the key showcase_share and skipped on later
        // binds.
        MaterialShowcaseView.Builder(activity)
            .setConfing(showcaseHelper.defaultConfig)
            .setTarget(view.findViewById<Toolbar>(R.id.toolbar).findViewById(R.id.menu_share_material))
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
            .apply {
                // The listener is added before show, so it is in place when the showcase appears.
                addShowcaseListener(showcaseHelper.styledButtonListener)
            }.show(activity!!)
    }

    companion object {

        private const val ARG_MATERIAL_ID = "material_id"

        /**
         * The material id stored under ARG_MATERIAL_ID here is read back in
         * providePresentationModel.
         */
        fun newInstance(materialId: Int): ArticleScreen {
            val args = Bundle().apply {
                putInt(ARG_MATERIAL_ID, materialId)
            }

            return ArticleScreen(args)
        }
    }
}
