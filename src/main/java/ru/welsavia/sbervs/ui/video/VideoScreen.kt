/*
 * Shows one video material: plays it through an ExoPlayer resolved from Koin, fills in its title,
 * rating, description and view count, and passes toolbar, player control and download dialog
 * events to VideoPm. VideoPm is resolved from Koin after the material id from the arguments is
 * stored as a Koin property. onInitView sizes the player container to 16:9 and registers the
 * screen as a player listener, which onDestroy removes again. Player callbacks manage audio focus
 * and attach the prepared ExoPlayer to the view. Data moves one way: VideoPm observables update
 * the views, and clicks are passed into its consumers.
 */
package ru.welsavia.sbervs.ui.video

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView

import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.visibility

import java.text.NumberFormat
import java.util.ArrayList

import org.koin.standalone.StandAloneContext
import org.koin.standalone.get

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.common.extensions.getScreenWidth
import ru.welsavia.sbervs.common.extensions.spannedFromHtmlReplaceHeaders
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload
import ru.welsavia.sbervs.player.ExoPlayer
import ru.welsavia.sbervs.player.Player
import ru.welsavia.sbervs.player.video.VideoPlayerAudioFocusHelper
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.downloads.downloaddialog.DownloadDialog

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * Implements DownloadDialog.ResponseListener so the download dialog it opens reports choices back
 * here, and Player.PlayerCallback to follow the player's state; many of those callbacks are left
 * empty.
 */
class VideoScreen(args: Bundle) : Screen<VideoPm>(args), DownloadDialog.ResponseListener, Player.PlayerCallback {

    companion object {
        private const val ARG_MATERIAL_ID = "arg_material_id"

        private const val DOWNLOAD_DIALOG_TAG = "download_dialog_tag"

        // video ratio - 16:9
        private const val DEFAULT_VIDEO_RATIO = 1.7777778f

        /**
         * The id travels in the arguments Bundle under ARG_MATERIAL_ID, and
         * providePresentationModel reads it back.
         */
        fun newInstance(materialId: Int): VideoScreen {
            val args = Bundle().apply { putInt(ARG_MATERIAL_ID, materialId) }
            return VideoScreen(args)
        }
    }

    override val screenLayout = R.layout.screen_video

    /**
     * Resolved from Koin by the name "player_video" when the screen is constructed, not when the
     * view is created.
     */
    private val player: ExoPlayer = get("player_video")

    private val audioFocusHelper: VideoPlayerAudioFocusHelper = get()

    private val showcaseHelper: ShowcaseHelper = get()

    /**
     * Uses the default locale, so a speed of 1.5 is shown as "1,5" where the comma is the decimal
     * separator.
     */
    private val numberFormat = NumberFormat.getInstance()

    /**
     * Last dialog opened from showDownloadManager, kept so a newer one can replace it and download
     * updates can reach it; null until the first one is shown.
     */
    private var downloadManagerDialog: DownloadDialog? = null

    override fun providePresentationModel(): VideoPm {
        val koinContext = StandAloneContext.koinContext
        // The property is set right before resolving VideoPm so that a definition reading it sees
        // this screen's id; the next screen built this way overwrites the same property.
        koinContext.setProperty("video_screen_material_id", args.getInt(ARG_MATERIAL_ID))
        return koinContext.get<VideoPm>()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        toolbar.setTitle(R.string.title_knowledge_center)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.inflateMenu(R.menu.material_menu)

        // Back navigation goes through backAction rather than popping the screen directly.
        toolbar.setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }

        val playerContainer = view.findViewById<FrameLayout>(R.id.playerContainer)
        // Runs before any binding, so the controller starts disabled and only the overlay play
        // button is usable.
        initVideoPlayer(playerContainer)

        initShowcase(view)
    }

    override fun onBindPresentationModel(view: View, pm: VideoPm) {

        bindTo(pm.materialVideo.observable) { video ->

            val titleText = view.findViewById<TextView>(R.id.titleText)
            titleText.text = video.title
            // Rating is applied only when present; a null rating leaves the bar at whatever value
            // it already shows.
            video.rating?.let {
                val ratingBar = view.findViewById<RatingBar>(R.id.ratingBar)
                ratingBar.rating = it
            }

            val ratingCountText = view.findViewById<TextView>(R.id.ratingCountText)
            // context!! throws if an emission arrives while the screen has no context.
            ratingCountText.text = context!!.getString(R.string.screen_video_card_rating_count, video.ratingCount)

            val descriptionText = view.findViewById<TextView>(R.id.descriptionText)
            // Needed so links in the HTML description respond to taps.
            descriptionText.movementMethod = LinkMovementMethod.getInstance()
            descriptionText.text = video.description?.spannedFromHtmlReplaceHeaders()

            val viewsCounterText = view.findViewById<TextView>(R.id.viewsCounterText)
            viewsCounterText.text = video.viewCount.toString()
        }

        // Only a false value changes anything: it hides the overlay play button and enables the
        // player's own controller, which initVideoPlayer had turned off.
        bindTo(pm.firstLaunch.observable) { firstLaunch ->
            if (!firstLaunch) {
                val startImage = view.findViewById<ImageView>(R.id.playButton)
                startImage.visible(false)

                val playerView = view.findViewById<SimpleExoPlayerView>(R.id.playerView)
                playerView.useController = true
            }
        }

        val progressView = view.findViewById<ProgressBar>(R.id.progress)
        bindTo(pm.progress.observable, progressView.visibility())

        bindTo(pm.isWaitingForNetwork.observable) { isWaiting ->
            if (isWaiting) {
                // Shows a toast for every true emission, so repeated waiting states produce
                // repeated toasts.
                Toast.makeText(context, R.string.screen_video_player_network_error, Toast.LENGTH_SHORT).show()
            }
        }

        val errorText = view.findViewById<TextView>(R.id.errorText)
        bindTo(pm.error.observable, errorText.visibility())

        bindTo(view.findViewById<ImageView>(R.id.playButton).clicks(), pm.playButton.consumer)

        bindTo(view.findViewById<ImageButton>(R.id.exoFullscreen).clicks(), pm.fullscreenButton.consumer)

        bindTo(view.findViewById<TextView>(R.id.exoSpeed).clicks(), pm.changeSpeed.consumer)

        bindTo(view.findViewById<ImageButton>(R.id.exoFfwd).clicks(), pm.fastForwardClicks.consumer)

        bindTo(view.findViewById<ImageButton>(R.id.exoRew).clicks(), pm.rewindClicks.consumer)

        // Fullscreen hides the toolbar and scroll view, leaving only the player, and swaps the
        // fullscreen button icon.
        bindTo(pm.fullscreen.observable) { isFullscreen ->

            setViewsVisibility(view, isFullscreen)

            val exitFullscreenImage = R.drawable.ic_fullscreen_exit_white_36dp
            val enterFullscreenImage = R.drawable.ic_fullscreen_white_36dp
            val imageId = if (isFullscreen) exitFullscreenImage else enterFullscreenImage

            view.findViewById<ImageButton>(R.id.exoFullscreen).setImageResource(imageId)
        }

        bindTo(pm.isPlaying.observable) { isPlaying ->
            val pauseImage = R.drawable.exo_controls_pause
            val playImage = R.drawable.exo_controls_play
            val imageId = if (isPlaying) pauseImage else playImage

            view.findViewById<ImageButton>(R.id.exoPlayPause).setImageResource(imageId)

            // The screen stays awake only while playback runs; pausing clears the flag again.
            keepScreenOn(isPlaying)
        }

        bindTo(pm.currentSpeed.observable) {
            // Safe call because findViewById returns null when the player layout has no exoSpeed
            // view.
            view.findViewById<TextView>(R.id.exoSpeed)?.text = numberFormat.format(it)
        }

        bindTo(pm.ratingVisibility.observable, view.findViewById<LinearLayout>(R.id.ratingContainer).visibility())

        bindTo(view.findViewById<ImageButton>(R.id.exoPlayPause).clicks(), pm.playPause.consumer)

        bindTo(pm.showDownloadManager.observable) { materialSources ->
            downloadManagerDialog?.dismissDialog()

            DownloadDialog
                .newInstance(DOWNLOAD_DIALOG_TAG, ArrayList(materialSources), this)
                .also { it.showDialog(router, DOWNLOAD_DIALOG_TAG) }
                .also { downloadManagerDialog = it }
        }

        bindTo(pm.downloadChanged.observable) {
            // Updates are dropped once the dialog is detached, so a closed dialog is never
            // refreshed.
            downloadManagerDialog
                ?.takeIf { it.isAttached }
                ?.notifyItemChanged(it)
        }

        bindTo(pm.downloadsNotFound.observable) {
            Toast.makeText(context, R.string.dialog_download_downloads_not_found, Toast.LENGTH_LONG).show()
        }

        bindTo(pm.downloadError.observable) {
            Toast.makeText(context!!, R.string.dialog_download_download_error, Toast.LENGTH_SHORT).show()
        }

        // Inverts the loading flag: the speed button is disabled while loading and enabled
        // otherwise.
        bindTo(pm.isLoading.observable.map { !it }) {
            view.findViewById<TextView>(R.id.exoSpeed)?.isEnabled = it
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_share_material -> passTo(pm.shareMaterialMenuButtonClicks.consumer)
                R.id.menu_download -> passTo(pm.downloadButtonClicks.consumer)
            }
            // Returns true for every item, so unmatched menu items are consumed as well.
            true
        }
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Playback is paused whenever the view detaches, for example when another screen covers
        // this one.
        presentationModel.pause.consumer.accept(Unit)
    }

    override fun handleBack(): Boolean {
        passTo(presentationModel.checkFullscreenAndBack.consumer)
        // Always claims the back press; VideoPm decides whether to leave fullscreen or navigate
        // back.
        return true
    }

    private fun initShowcase(view: View) {
        // The two hints are shown in order; their singleUse keys make each appear only once per
        // install.
        val sequence = MaterialShowcaseSequence(activity)
        sequence.setConfig(showcaseHelper.defaultConfig)

        val shareShowcaseView = MaterialShowcaseView.Builder(activity)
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
            .apply { addShowcaseListener(showcaseHelper.styledButtonListener) }
        sequence.addSequenceItem(shareShowcaseView)

        val downloadShowcaseView = MaterialShowcaseView.Builder(activity)
            .setConfing(showcaseHelper.defaultConfig)
            .setTarget(view.findViewById<Toolbar>(R.id.toolbar).findViewById(R.id.menu_download))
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
            .apply { addShowcaseListener(showcaseHelper.styledButtonListener) }
        // Download hint follows the share hint and reuses its texts from the book screen's
        // strings.
        sequence.addSequenceItem(downloadShowcaseView)

        // Starts right away, so both toolbar menu items must already be inflated, which onInitView
        // does before calling this.
        sequence.start()
    }

    private fun keepScreenOn(keep: Boolean) {
        activity?.apply {
            // activity?.apply skips the change when the screen is not attached to an activity.
            if (keep) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun setViewsVisibility(view: View, isFullscreen: Boolean) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.visible(!isFullscreen)

        val scrollView = view.findViewById<NestedScrollView>(R.id.scrollView)
        scrollView.visible(!isFullscreen)
    }

    private fun initVideoPlayer(playerContainer: View) {
        val playerView = playerContainer.findViewById<SimpleExoPlayerView>(R.id.playerView)
        playerView.useController = false
        // Height is derived from the screen width, not the container width, so the player spans
        // the full width at 16:9.
        playerContainer.layoutParams
            .height = (activity!!.getScreenWidth() / DEFAULT_VIDEO_RATIO).toInt()

        // The matching removeListener is in onDestroy; without it the player would keep calling
        // back into a destroyed screen.
        player.addListener(this)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        // Pauses the player directly when the hosting activity pauses, separately from the pause
        // sent to VideoPm on detach.
        player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.removeListener(this)
    }

    override fun onMaterialSourceClick(tag: String, materialSourceDownload: MaterialSourceDownload) {
        // The dialog tag is ignored because only one download dialog is used by this screen.
        passTo(materialSourceDownload, presentationModel.materialSourceClicked.consumer)
    }

    override fun onCancelClick(tag: String, materialSourceDownload: MaterialSourceDownload) {
        // Cancel requests go to VideoPm the same way as source selections.
        passTo(materialSourceDownload, presentationModel.cancelClicked.consumer)
    }

    override fun onPlaying(currentPosition: Long) {
        // Audio focus is requested or kept through the helper each time playback starts.
        audioFocusHelper.onPlaying()
    }

    override fun onPaused(currentPosition: Long) {
        audioFocusHelper.onPaused()
    }

    override fun onPrepared() {
        // The view gets the underlying ExoPlayer only once it is prepared; if the view is gone,
        // nothing is attached.
        view?.findViewById<SimpleExoPlayerView>(R.id.playerView)
            ?.player = player.simpleExoPlayer?.exoPlayer
    }

    override fun onReleased() {
        // Focus is released together with the player, not on a simple pause.
        audioFocusHelper.abandonAudioFocus()
    }

    /**
     * Left empty, as are the callbacks below; those events make no direct view changes here.
     */
    override fun onPlayerProgress(currentPosition: Long) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPreparing() {
    }

    override fun onPlaylistEnded() {
    }

    override fun onError(error: String) {
    }

    override fun onWaitingForNetwork() {
    }


    override fun onDurationChanged(duration: Long) {
    }

    override fun onSetSpeed(speed: Float) {
    }

    override fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long) {
    }

    override fun onTrackChanged(playlistPosition: Int) {
    }
}
