/*
 * Presentation model for a video screen. On creation it loads the video with its saved position
 * and then the saved speed, resolves the video's source URL and prepares the player through
 * VideoGateway. UI actions drive that gateway, and some of them are gated on the loading and error
 * states. A player callback feeds the states and reports viewing events to StatementsGateway.
 * initialPosition must be set before the video is published, because publishing the video starts
 * player setup, which reads it. onUnbind saves progress and speed, and onDestroy releases the
 * player.
 */
package ru.welsavia.sbervs.ui.video

import io.reactivex.rxkotlin.Observables
import org.koin.standalone.releaseContext
import ru.welsavia.sbervs.analytics.domain.analytics.EventShareMaterialButtonClick
import ru.welsavia.sbervs.domain.downloads.GetVideoSourceUrlInteractor
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.domain.progress.GetVideoSpeedInteractor
import ru.welsavia.sbervs.domain.progress.GetVideoWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.Position
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoSpeedInteractor
import ru.welsavia.sbervs.domain.statement.Type
import ru.welsavia.sbervs.extension.toUrl
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.StatementsGateway
import ru.welsavia.sbervs.gateway.VideoGateway
import ru.welsavia.sbervs.player.Player
import ru.welsavia.sbervs.player.SpeedProvider
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.Fullscreen
import ru.welsavia.sbervs.ui.common.ScreenPm
import ru.welsavia.sbervs.ui.downloads.pm.DownloadingPm
import ru.welsavia.sbervs.ui.downloads.pm.DownloadingPmImpl
import timber.log.Timber

class VideoPm(
    private val materialId: Int,
    private val outIntentsHelper: OutIntentsHelper,
    private val getVideoWithProgressInteractor: GetVideoWithProgressInteractor,
    private val saveVideoProgressInteractor: SaveVideoProgressInteractor,
    private val getVideoSourceUrlInteractor: GetVideoSourceUrlInteractor,
    private val videoGateway: VideoGateway,
    private val statementsGateway: StatementsGateway,
    private val downloadingPm: DownloadingPmImpl,
    private val saveVideoSpeedInteractor: SaveVideoSpeedInteractor,
    private val getVideoSpeedInteractor: GetVideoSpeedInteractor,
    private val feedbackGateway: FeedbackGateway
) : ScreenPm(), DownloadingPm by downloadingPm {

    /**
     * Assigned in doOnSuccess just before the video is published, and read by initPlayer. If no
     * load has succeeded, reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var initialPosition: Position

    /**
     * Taken once per instance and passed with every played, paused, seeked, passed, completed,
     * abandoned and terminated event.
     */
    private val viewId = statementsGateway.getUniqueViewId()

    val isLoading = State(true)
    val materialVideo = State<MaterialVideo>()
    val firstLaunch = State(true)
    val fullscreen = State(false)
    val isPlaying = State(false)
    val progress = State(false)
    val isWaitingForNetwork = State(false)
    val error = State(false)
    val ratingVisibility = State(false)
    /**
     * Holds SpeedProvider.default() until the saved speed arrives from the onCreate chain.
     */
    val currentSpeed = State(SpeedProvider.default())

    val fastForwardClicks = Action<Unit>()
    val rewindClicks = Action<Unit>()
    val playButton = Action<Unit>()
    val fullscreenButton = Action<Unit>()
    val checkFullscreenAndBack = Action<Unit>()
    val changeSpeed = Action<Unit>()
    val pause = Action<Unit>()
    val playPause = Action<Unit>()
    val shareMaterialMenuButtonClicks = Action<Unit>()

    override fun onCreate() {
        super.onCreate()
        downloadingPm.attachToParent(this)
        // Load the video and its position, store the position, publish the video, then fetch and
        // publish the saved speed. Any failure is only logged, so the video is never published and
        // the player is never set up.
        getVideoWithProgressInteractor.execute(materialId)
            .doOnSuccess { (video, position) ->
                initialPosition = position
                materialVideo.consumer.accept(video)
            }
            .flatMap { getVideoSpeedInteractor.execute() }
            .subscribe(
                { currentSpeed.consumer.accept(it) },
                { Timber.e(it.message) }
            )
            .untilDestroy()

        // Each share click is tracked as an analytics event before the share intent is built.
        shareMaterialMenuButtonClicks.observable
            .track(EventShareMaterialButtonClick())
            .subscribe { outIntentsHelper.shareMaterial(materialId) }
            .untilDestroy()

        playButton.observable
            .subscribe {
                // Clearing firstLaunch stops the launched and initialized statistics further down,
                // which pass only while it is true.
                firstLaunch.consumer.accept(false)
                videoGateway.play()
            }
            .untilDestroy()

        fullscreenButton.observable
            .subscribe {
                // Flips the flag and sends a Fullscreen message built from the flag's value as
                // read after the flip.
                fullscreen.consumer.accept(!fullscreen.value)
                sendNavigationMessage(Fullscreen(fullscreen.value))
            }
            .untilDestroy()

        // A source that cannot be found shows the error state instead of playing.
        materialVideo.observable
            .flatMapSingle { getVideoSourceUrlInteractor.execute(it) }
            .subscribe({ initPlayer(it) }, { error.consumer.accept(true) })
            .untilDestroy()

        // Each emitted video hides the rating.
        materialVideo.observable
            .map { false }
            .subscribe(ratingVisibility.consumer)
            .untilDestroy()

        checkFullscreenAndBack.observable
            .subscribe {
                // A back press while in fullscreen only turns the flag off. Only a press outside
                // fullscreen reaches backAction.
                if (fullscreen.value) {
                    fullscreen.consumer.accept(false)
                } else {
                    backAction.consumer.accept(Unit)
                }
            }
            .untilDestroy()

        playPause.observable
            .subscribe { videoGateway.playOrPause() }
            .untilDestroy()

        pause.observable
            .subscribe { videoGateway.pause() }
            .untilDestroy()

        // Speed clicks are ignored while loading. startWith(false) gives withLatestFrom a value at
        // once, so early clicks are not dropped for want of one. nextOf then picks the speed after
        // the current one.
        changeSpeed.observable
            .withLatestFrom(isLoading.observable.startWith(false)) { _, loading -> loading }
            .filter { !it }
            .withLatestFrom(currentSpeed.observable) { _, speed -> speed }
            .subscribe { currentSpeed.consumer.accept(SpeedProvider.nextOf(it)) }
            .untilDestroy()

        // Fast forward and rewind pass only when neither loading nor error is set, and both move
        // by the same REWIND_STEP.
        fastForwardClicks.observable
            .withLatestFrom(isLoading.observable.startWith(false)) { _, loading -> loading }
            .filter { !it }
            .withLatestFrom(error.observable.startWith(false)) { _, hasError -> hasError }
            .filter { !it }
            .subscribe { videoGateway.fastForward(REWIND_STEP) }
            .untilDestroy()

        rewindClicks.observable
            .withLatestFrom(isLoading.observable.startWith(false)) { _, loading -> loading }
            .filter { !it }
            .withLatestFrom(error.observable.startWith(false)) { _, hasError -> hasError }
            .filter { !it }
            .subscribe { videoGateway.rewind(REWIND_STEP) }
            .untilDestroy()

        // progress follows the latest of three sources. Waiting for network sets it to the same
        // value, error sets it to the opposite (an error hides it), and onPreparing sets it to
        // true.
        isWaitingForNetwork.observable.subscribe(progress.consumer).untilDestroy()
        error.observable.map { !it }.subscribe(progress.consumer).untilDestroy()

        // Pushes the speed to the player only when loading is false, and again on each change of
        // either value. For example, if loading is true and the speed changes from 1.0 to 1.5,
        // setSpeed(1.5) runs once loading turns false.
        Observables.combineLatest(isLoading.observable, currentSpeed.observable)
            .filter { !it.first }
            .subscribe { videoGateway.setSpeed(it.second) }
            .untilDestroy()

        // Отправка событий в статистику
        Observables.combineLatest(firstLaunch.observable, playPause.observable)
            .filter { it.first }
            .subscribe {
                // This fires on each playPause while firstLaunch is still true, so it fires only
                // before the play button is pressed. Each firing sends launched, then initialized.
                // Their subscriptions are not kept.
                statementsGateway.launched(materialVideo.value.id, materialVideo.value.title, Type.VIDEO).subscribe()
                statementsGateway.initialized(materialVideo.value.id, materialVideo.value.title, Type.VIDEO).subscribe()
            }
            .untilDestroy()

        backAction.observable
            .subscribe {
                // Counts every back action, including ones sent from the fullscreen-aware back
                // handling above.
                feedbackGateway.increaseCounter()
            }
            .untilDestroy()
    }

    override fun onUnbind() {
        super.onUnbind()
        // The save runs on its own subscription, outside untilDestroy, so destroying the screen
        // does not cancel it. The result is only logged.
        saveVideoProgressInteractor.execute(materialId)
            .subscribe(
                { Timber.d("Position saved.") },
                { Timber.e("Position not saved. Error: $it") }
            )
        saveVideoSpeedInteractor.execute(currentSpeed.value)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the player leads to onReleased, which reports terminated.
        videoGateway.release()
        releaseContext("video_screen")
    }

    /**
     * The listener and the start position are given before prepare, so callbacks during
     * preparation reach this model and playback starts from the saved position.
     */
    private fun initPlayer(videoUrl: String) {
        val uri = videoUrl.toUrl()
        videoGateway.addPlayerEventsListener(playerCallback)
        videoGateway.initialPosition = initialPosition
        videoGateway.prepare(uri)
    }

    /**
     * Reads materialVideo.value in its events. initPlayer runs only after a video has been
     * emitted, so a value exists once the player is prepared.
     */
    private val playerCallback = object : Player.PlayerCallback {
        override fun onPlaying(currentPosition: Long) {
            isPlaying.consumer.accept(true)
            // Reports the position at which playback started.
            statementsGateway.played(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId, currentPosition).subscribe()
        }

        override fun onPaused(currentPosition: Long) {
            isPlaying.consumer.accept(false)
            statementsGateway.paused(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId, currentPosition).subscribe()
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            // The qualified name is needed because the parameter isLoading shadows the state of
            // the same name.
            this@VideoPm.isLoading.consumer.accept(isLoading)
        }

        override fun onPreparing() {
            // Shows progress as preparation starts, before any network or error update.
            progress.consumer.accept(true)
        }

        override fun onPrepared() {
            // Clearing the waiting flag also clears progress through the isWaitingForNetwork
            // subscription.
            isWaitingForNetwork.consumer.accept(false)
        }

        override fun onPlayerProgress(currentPosition: Long) {}

        override fun onTrackChanged(playlistPosition: Int) {}

        override fun onDurationChanged(duration: Long) {}

        override fun onSetSpeed(speed: Float) {
            Timber.d("Current speed: $speed")
        }

        override fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long) {
            // Reports both ends of a seek, in milliseconds as the parameter names state.
            statementsGateway.seeked(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId, fromTimeInMillis, toTimeInMillis).subscribe()
        }

        override fun onPlaylistEnded() {
            // The end of the playlist sends passed, then completed.
            statementsGateway.passed(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId).subscribe()
            statementsGateway.completed(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId).subscribe()
        }

        override fun onWaitingForNetwork() {
            isWaitingForNetwork.consumer.accept(true)
        }

        override fun onError(error: String) {
            // Setting error hides progress and blocks fast forward and rewind. The abandoned event
            // follows.
            this@VideoPm.error.consumer.accept(true)
            statementsGateway.abandoned(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId).subscribe()
        }

        override fun onReleased() {
            statementsGateway.terminated(materialVideo.value.id, materialVideo.value.title, Type.VIDEO, viewId).subscribe()
        }
    }

    companion object {
        private const val REWIND_STEP = 15000L

        /**
         * Builds the DownloadingPmImpl from the materials, downloads and exception logger
         * gateways, so callers only pass gateways. VideoPm delegates DownloadingPm to this object
         * and attaches it in onCreate.
         */
        fun newInstance(
            materialId: Int,
            outIntentsHelper: OutIntentsHelper,
            getVideoWithProgressInteractor: GetVideoWithProgressInteractor,
            saveVideoProgressInteractor: SaveVideoProgressInteractor,
            getVideoSourceUrlInteractor: GetVideoSourceUrlInteractor,
            videoGateway: VideoGateway,
            statementsGateway: StatementsGateway,
            materialsGateway: MaterialsGateway,
            downloadsGateway: DownloadsGateway,
            saveVideoSpeedInteractor: SaveVideoSpeedInteractor,
            getVideoSpeedInteractor: GetVideoSpeedInteractor,
            feedbackGateway: FeedbackGateway,
            exceptionLoggerGateway: ExceptionLoggerGateway
        ) = VideoPm(materialId, outIntentsHelper, getVideoWithProgressInteractor, saveVideoProgressInteractor,
            getVideoSourceUrlInteractor, videoGateway, statementsGateway,
            DownloadingPmImpl(materialId, materialsGateway, downloadsGateway, exceptionLoggerGateway),
            saveVideoSpeedInteractor, getVideoSpeedInteractor, feedbackGateway)
    }
}
