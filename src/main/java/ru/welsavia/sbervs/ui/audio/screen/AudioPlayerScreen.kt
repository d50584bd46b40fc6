/*
 * Shows an audio player as a full-screen view and as a bottom-sheet mini player, both driven by
 * one AudioPlayerPm. providePresentationModel passes the material id from the arguments to Koin as
 * a property before resolving the PM. onBindPresentationModel feeds PM observables into both sets
 * of views and sends clicks, seek-bar events and toolbar menu clicks back to PM consumers. The
 * bottom sheet callback is registered in onInitView and removed in onDestroy, and it forwards
 * slide offsets and state changes. Back presses and toolbar navigation both go through
 * checkExpandedAndBack, so the PM decides what happens.
 */
package ru.welsavia.sbervs.ui.audio.screen

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.view.visibility
import com.jakewharton.rxbinding2.widget.changeEvents
import com.jakewharton.rxbinding2.widget.progress
import com.jakewharton.rxbinding2.widget.text
import com.jakewharton.rxbinding3.appcompat.itemClicks
import java.text.NumberFormat
import kotlinx.android.synthetic.main.screen_audio_player.view.*
import org.koin.standalone.StandAloneContext
import org.koin.standalone.get
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.visible
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.system.BottomSheetHelper
import ru.welsavia.sbervs.ui.common.Screen

class AudioPlayerScreen(args: Bundle) : Screen<AudioPlayerPm>(args) {

    override val screenLayout = R.layout.screen_audio_player

    private val bottomSheetHelper: BottomSheetHelper = get()
    /**
     * Uses the default locale, so a speed of 1.5 shows as "1.5" or "1,5" depending on the device.
     */
    val numberFormat: NumberFormat = NumberFormat.getInstance()

    override fun providePresentationModel(): AudioPlayerPm {
        // The property must be set before get(), because the PM is built from it; a missing
        // argument becomes EMPTY_MATERIAL_ID (-1).
        StandAloneContext.koinContext.setProperty(PROPERTY_MATERIAL_ID, args.getInt(ARG_MATERIAL_ID, EMPTY_MATERIAL_ID))
        return get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)
        // Navigation does not pop the screen directly; the PM may collapse the player instead.
        view.toolbar.setNavigationOnClickListener { passTo(presentationModel.checkExpandedAndBack.consumer) }
        // The same listener instance is removed in onDestroy, so this pairing must be kept.
        bottomSheetHelper.addListener(bottomSheetListener)
        CastButtonFactory.setUpMediaRouteButton(context, view.mediaRouteButton)
    }

    override fun onBindPresentationModel(view: View, pm: AudioPlayerPm) {

        // Both posters load the same URL with the same placeholder.
        bindTo(pm.audio.observable) { audio ->
            Glide.with(context!!)
                .load(audio.posterUrl)
                .apply(RequestOptions().placeholder(R.drawable.material_placeholder))
                .into(view.posterImage)

            Glide.with(context!!)
                .load(audio.posterUrl)
                .apply(RequestOptions().placeholder(R.drawable.material_placeholder))
                .into(view.bsPosterImage)

            view.toolbar.apply {
                setSubtitle(audio.author)
                // Rebuilds the playlist menu each time a new Audio is emitted.
                addContentTable(this, audio)
            }
            view.bsAuthorText.text = audio.author
        }

        bindTo(pm.toolbarVisibility.observable) { visible ->
            view.toolbar.visible(visible, false)
        }

        bindTo(view.rewindButton.clicks(), pm.rewindButtonClicks.consumer)
        bindTo(view.bsRewindButton.clicks(), pm.rewindButtonClicks.consumer)

        bindTo(view.fastForwardButton.clicks(), pm.fastForwardButtonClicks.consumer)
        bindTo(view.bsFastForwardButton.clicks(), pm.fastForwardButtonClicks.consumer)

        bindTo(view.playPauseButton.clicks(), pm.playPauseButtonClicks.consumer)
        bindTo(view.bsPlayPauseButton.clicks(), pm.playPauseButtonClicks.consumer)

        bindTo(pm.currentSpeed.observable) { speed ->
            view.speedButton.text = numberFormat.format(speed)
        }

        // Each of the three icons switches on the same playing flag; while playing, the navigation
        // icon becomes a down arrow instead of a close icon.
        bindTo(pm.isPlaying.observable) { isPlaying ->
            view.playPauseButton.setImageResource(
                if (isPlaying) {
                    R.drawable.ic_pause_circle_filled_green_36dp
                } else {
                    R.drawable.ic_play_circle_filled_green_36dp
                }
            )

            view.bsPlayPauseButton.setImageResource(
                if (isPlaying) {
                    R.drawable.ic_pause_grey_36dp
                } else {
                    R.drawable.ic_play_arrow_grey_36dp
                }
            )

            view.toolbar.setNavigationIcon(
                if (isPlaying) {
                    R.drawable.ic_keyboard_arrow_down_black_36dp
                } else {
                    R.drawable.ic_close_black_24dp
                }
            )
        }

        bindTo(pm.timeFromStart.observable, view.timeFromStartText.text())
        bindTo(pm.timeToFinish.observable, view.timeToFinishText.text())
        bindTo(pm.title.observable) { view.toolbar.setTitle(it) }
        bindTo(pm.title.observable, view.titleText.text())
        bindTo(pm.title.observable, view.bsTitleText.text())

        view.progressBar.apply {
            // The main bar starts disabled and only becomes seekable when progressBarEnabled emits
            // true.
            isEnabled = false

            // Duration is narrowed with toInt() to fit SeekBar.max, and progress is converted the
            // same way so the two stay on one scale.
            bindTo(pm.duration.observable) { duration ->
                max = duration.toInt()
            }

            bindTo(pm.progressBarEnabled.observable) { enabled ->
                isEnabled = enabled
            }

            bindTo(pm.progressFiltered.observable.map { it.toInt() }, this.progress())

            // changeEvents also emits start/stop tracking events and progress changes set from
            // code (marked fromUser false), so the PM receives them all and must tell them apart.
            // Only the main bar reports seeks; the bottom-sheet bar is display-only.
            bindTo(changeEvents(), pm.seekChangeEvents.consumer)
        }

        view.bsProgressBar.apply {
            bindTo(pm.duration.observable) { duration ->
                max = duration.toInt()
            }

            bindTo(pm.progressBarEnabled.observable) { enabled ->
                isEnabled = enabled
            }

            bindTo(pm.progressFiltered.observable.map { it.toInt() }, this.progress())
        }

        // Emitted item ids are playlist indices from addContentTable; the submenu header itself
        // also has id 0.
        bindTo(view.toolbar.itemClicks(), pm.menuItemClick.consumer)

        bindTo(pm.bottomSheetPlayerAlpha.observable) { alpha ->
            view.bottomSheetPlayer.alpha = alpha
        }

        // Shows a toast only on true; a false emission shows nothing.
        bindTo(pm.isWaitingForNetwork.observable) { isWaitingForNetwork ->
            if (isWaitingForNetwork) {
                Toast.makeText(context, R.string.screen_audio_player_network_error, Toast.LENGTH_SHORT).show()
            }
        }

        bindTo(pm.error.observable) { error ->
            if (error) {
                Toast.makeText(
                    context,
                    R.string.screen_audio_player_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        bindTo(pm.toolbarAlpha.observable) { alpha ->
            view.toolbar.alpha = alpha
        }

        bindTo(pm.bottomSheetPlayerVisibility.observable, view.bottomSheetPlayer.visibility())

        // The speed button is disabled while loading.
        bindTo(
            pm.isLoading.observable.map { !it }
        ) { notLoading ->
            view.speedButton.isEnabled = notLoading
        }

        // Tapping the mini player's poster, title or author asks the PM to expand the player.
        bindTo(view.bsPosterImage.clicks(), pm.expand.consumer)
        bindTo(view.bsTitleText.clicks(), pm.expand.consumer)
        bindTo(view.bsAuthorText.clicks(), pm.expand.consumer)

        bindTo(view.speedButton.clicks(), pm.changeSpeed.consumer)
    }

    override fun onDestroy() {
        bottomSheetHelper.removeListener(bottomSheetListener)
        super.onDestroy()
    }

    /**
     * Always returns true, so the back press is consumed here and the PM handles navigation.
     */
    override fun handleBack(): Boolean {
        passTo(presentationModel.checkExpandedAndBack.consumer)
        return true
    }

    override fun getChangeHandler(from: Controller): ControllerChangeHandler = FadeChangeHandler()

    /**
     * Switches the track on an existing screen instead of creating a new one; this needs
     * presentationModel to exist already.
     */
    fun setMaterialId(materialId: Int) {
        presentationModel.changeAudio.consumer.accept(materialId)
    }

    private fun addContentTable(toolbar: Toolbar, audio: Audio) {
        // Clearing first keeps repeated calls from stacking duplicate menus.
        toolbar.menu.clear()
        // With zero or one URL there is nothing to choose from, so the menu stays empty.
        if (audio.audioUrls.size <= 1) return

        val submenu = toolbar.menu.addSubMenu(
            0,
            0,
            0,
            toolbar.resources.getString(R.string.screen_audio_player_content_table)
        )
        submenu.setIcon(R.drawable.ic_list)
        submenu.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Item id and order are the zero-based index, and the label is one-based; for example,
        // three URLs give ids 0, 1, 2 labelled 1, 2, 3.
        for (i in 0 until audio.audioUrls.size) {
            submenu.add(
                R.id.playlistGroup,
                i,
                i,
                toolbar.resources.getString(R.string.screen_audio_player_playlist_file_number, i + 1)
            )
        }
    }

    /**
     * Kept as a field so that addListener and removeListener receive the same object.
     */
    private val bottomSheetListener = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            presentationModel.bottomSheetPositionChange.consumer.accept(slideOffset)
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            presentationModel.bottomSheetStateChange.consumer.accept(newState)
        }
    }

    companion object {
        private const val PROPERTY_MATERIAL_ID = "audio_player_screen_material_id"
        const val EMPTY_MATERIAL_ID = -1
        private const val ARG_MATERIAL_ID = "arg_material_id"

        /**
         * With no argument, the screen is created with EMPTY_MATERIAL_ID.
         */
        fun newInstance(materialId: Int = EMPTY_MATERIAL_ID): AudioPlayerScreen {
            val bundle = Bundle()
            bundle.putInt(ARG_MATERIAL_ID, materialId)
            return AudioPlayerScreen(bundle)
        }
    }
}
