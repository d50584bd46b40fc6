/*
 * Presentation model for an audio player screen that turns user input from the seek bar, buttons,
 * menu and bottom sheet into calls on AudioGateway, and turns the gateway's PlayerCallback events
 * back into UI states. A material id, either from the constructor or from changeAudio, is resolved
 * either to the audio already held by the player service or, through the interactors, to an audio
 * with a saved position and a playback speed. Each new audio registers this object as a listener
 * and is handed to the gateway. Callbacks such as onPreparing, onPrepared, onError and
 * onWaitingForNetwork set flags that gate the rewind, fast-forward, play/pause and speed actions.
 */
package ru.welsavia.sbervs.ui.audio.screen

import android.content.Context
import android.view.MenuItem
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.combineLatest
import java.util.concurrent.TimeUnit
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.domain.progress.GetAudioSpeedInteractor
import ru.welsavia.sbervs.domain.progress.GetAudioWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.Position
import ru.welsavia.sbervs.extension.getTitle
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.player.SpeedProvider
import ru.welsavia.sbervs.ui.CollapseBottomSheet
import ru.welsavia.sbervs.ui.ExpandBottomSheet
import ru.welsavia.sbervs.ui.HideBottomSheet
import ru.welsavia.sbervs.ui.common.ScreenPm
import timber.log.Timber

/**
 * State and Action members are the UI-facing contract; all wiring happens in onCreate, so the
 * callbacks below only push values into these states.
 */
class AudioPlayerPm(
    materialId: Int,
    private val getAudioWithProgressInteractor: GetAudioWithProgressInteractor,
    private val audioGateway: AudioGateway,
    private val getAudioSpeedInteractor: GetAudioSpeedInteractor,
    private val context: Context,
    private val feedbackGateway: FeedbackGateway
) : ScreenPm(), AudioGateway.PlayerCallback {

    /**
     * Saved position from the interactor, held until the first onPrepared applies it; null means
     * there is nothing to restore.
     */
    private var initialPosition: Position? = null

    //состояние плеера
    private val progress = State(DEFAULT_PROGRESS)
    /**
     * Last reported bottom sheet state; it drives toolbar and mini-player visibility and the back
     * handling.
     */
    private val bottomSheetState = State(BottomSheetBehavior.STATE_COLLAPSED)
    val audio = State<Audio>()
    val currentSpeed = State(SpeedProvider.default())

    val progressFiltered = State(0L)
    val timeFromStart = State("")
    val timeToFinish = State("")
    val toolbarVisibility = State(false)
    val bottomSheetPlayerVisibility = State(true)
    val toolbarAlpha = State(1f)
    val bottomSheetPlayerAlpha = State(1f)
    val isWaitingForNetwork = State(false)
    val error = State(false)

    val rewindButtonClicks = Action<Unit>()
    val fastForwardButtonClicks = Action<Unit>()
    val playPauseButtonClicks = Action<Unit>()
    /**
     * It has no initial value, so the combineLatest that enables the progress bar waits until
     * preparing has been reported at least once.
     */
    private val preparingProgress = State<Boolean>()
    val isLoading = State(true)
    val isPlaying = State(false) // current player state
    val title = State("")
    val duration = State(0L)
    val progressBarEnabled = State(false)

    val seekChangeEvents = Action<SeekBarChangeEvent>()
    val menuItemClick = Action<MenuItem>()

    val bottomSheetStateChange = Action<Int>()
    val bottomSheetPositionChange = Action<Float>()
    val checkExpandedAndBack = Action<Unit>()
    val expand = Action<Unit>()
    val changeSpeed = Action<Unit>()

    /**
     * The single source of which material is shown; the two subscriptions in onCreate split it
     * into the bind-to-service case and the load-by-id case.
     */
    private val materialIdState = State(materialId)
    val changeAudio = Action<Int>()

    /**
     * Reused by millisToHMS and cleared at the start of each call, so the formatter allocates no
     * new builder per seek event.
     */
    private val stringBuilder = StringBuilder()

    override fun onCreate() {
        super.onCreate()
        // Requests for the id already in materialIdState are dropped, so the same audio is not
        // reloaded.
        changeAudio.observable
            .filter { materialIdValue -> materialIdValue != materialIdState.value }
            .subscribe(materialIdState.consumer)
            .untilDestroy()

        // binding to an already started player service
        materialIdState.observable
            .filter { it == AudioPlayerScreen.EMPTY_MATERIAL_ID }
            .subscribe {
                // With the empty id there is nothing to load, so the audio must already be in the
                // service; otherwise this throws.
                val currentServiceAudio = audioGateway.getAudio()
                    ?: throw IllegalStateException("Player service not started and materialId is null." +
                            " Use audio player with null materialId value only for bind" +
                            " to already started player service")
                audio.consumer.accept(currentServiceAudio)
            }
            .untilDestroy()

        // For each real id the audio and its saved position are loaded first, then the speed is
        // loaded; an error reaches Timber::e and ends this chain for later ids.
        materialIdState.observable
            .filter { it != AudioPlayerScreen.EMPTY_MATERIAL_ID }
            .flatMapSingle(getAudioWithProgressInteractor::execute)
            .doOnNext { (audio, position) ->
                initialPosition = position
                // Emitting the audio here starts the subscription below, which hands it to the
                // gateway.
                this.audio.consumer.accept(audio)
            }
            .flatMapSingle { getAudioSpeedInteractor.execute() }
            .subscribe(currentSpeed.consumer, Timber::e)
            .untilDestroy()

        // The listener is added before setAudio so that the preparing and prepared callbacks
        // caused by setAudio reach this object; preparing is set to true up front to block the
        // controls until onPrepared.
        audio.observable.subscribe { newAudio ->
            preparingProgress.consumer.accept(true)
            audioGateway.addPlayerEventsListener(this)
            audioGateway.setAudio(newAudio)
        }.untilDestroy()

        // progress is forwarded only while the user is not dragging the seek bar
        seekChangeEvents.observable
            .filter { it is SeekBarStartChangeEvent || it is SeekBarStopChangeEvent }
            .map { it is SeekBarStopChangeEvent }
            .startWith(true)
            .combineLatest(progress.observable)
            .filter { (trackingStopped) -> trackingStopped }
            .map { (_, timeInMillis) -> timeInMillis }
            .subscribe(progressFiltered.consumer)
            .untilDestroy()

        // While the user drags, both labels follow the thumb rather than playback; for example,
        // duration 60000 and thumb 15000 give "00:15" and "- 00:45".
        seekChangeEvents.observable
            .map { it.view().progress }
            .subscribe { current ->
                timeFromStart.consumer.accept(current.toLong().millisToHMS())
                timeToFinish.consumer.accept("- " + (duration.value - current).millisToHMS())
            }.untilDestroy()

        // The player is moved only when the drag ends, not on every intermediate change.
        seekChangeEvents.observable
            .filter { event -> event is SeekBarStopChangeEvent }
            .subscribe {
                audioGateway.seekTo(it.view().progress.toLong())
            }.untilDestroy()

        // Taps are ignored while preparing; startWith(false) lets taps pass before preparing has
        // ever been reported.
        playPauseButtonClicks.observable
            .withLatestFrom(
                preparingProgress.observable.startWith(false),
                BiFunction { action: Unit, inProgress: Boolean -> action to inProgress }
            )
            .filter { (_, inProgress) -> !inProgress }
            .map { (action, _) -> action }
            .subscribe {
                // After an error the player was closed (see the error subscription), so the audio
                // is set again and played; the following onPrepared clears the error.
                if (error.value) {
                    audioGateway.setAudio(audio.value)
                    audioGateway.play()
                } else {
                    audioGateway.playOrPause()
                }
            }.untilDestroy()

        // Rewind is allowed only when not preparing, not in error and not waiting for network;
        // each gate uses the latest flag value, with false assumed before the first emission.
        rewindButtonClicks.observable
            .withLatestFrom(
                preparingProgress.observable.startWith(false),
                BiFunction { action: Unit, inProgress: Boolean -> action to inProgress }
            )
            .filter { (_, inProgress) -> !inProgress }
            .map { (action, _) -> action }
            .withLatestFrom(
                error.observable.startWith(false),
                BiFunction { action: Unit, error: Boolean -> action to error }
            )
            .filter { (_, error) -> !error }
            .map { (action, _) -> action }
            .withLatestFrom(
                isWaitingForNetwork.observable.startWith(false),
                BiFunction { action: Unit, waitingForNetwork: Boolean -> action to waitingForNetwork }
            )
            .filter { (_, waitingForNetwork) -> !waitingForNetwork }
            .map { (action, _) -> action }
            .subscribe {
                // REWIND_STEP is 15000 ms, so each tap moves playback back 15 seconds.
                audioGateway.rewind(REWIND_STEP)
            }.untilDestroy()

        // Same three gates as rewind, moving forward by the same 15000 ms step.
        fastForwardButtonClicks.observable
            .withLatestFrom(
                preparingProgress.observable.startWith(false),
                BiFunction { action: Unit, inProgress: Boolean -> action to inProgress }
            )
            .filter { (_, inProgress) -> !inProgress }
            .map { (action, _) -> action }
            .withLatestFrom(
                error.observable.startWith(false),
                BiFunction { action: Unit, error: Boolean -> action to error }
            )
            .filter { (_, error) -> !error }
            .map { (action, _) -> action }
            .withLatestFrom(
                isWaitingForNetwork.observable.startWith(false),
                BiFunction { action: Unit, waitingForNetwork: Boolean -> action to waitingForNetwork }
            )
            .filter { (_, waitingForNetwork) -> !waitingForNetwork }
            .map { (action, _) -> action }
            .subscribe {
                audioGateway.fastForward(REWIND_STEP)
            }.untilDestroy()

        menuItemClick.observable
            .filter { item ->
                item.groupId == R.id.playlistGroup
            }.subscribe { item ->
                Timber.d("Set position from menu...")
                // Only playlist items are handled, and the item id is used as the playlist
                // position.
                audioGateway.setPosition(item.itemId)
            }.untilDestroy()

        // The initial title uses playlist position 0; onTrackChanged replaces it with the title
        // for the actual track.
        audio.observable
            .map { newAudio -> newAudio.getTitle(context, DEFAULT_PLAYLIST_POSITION) }
            .subscribe(title.consumer)
            .untilDestroy()

        // Entering the error state closes the player; play/pause is then the only way to restart
        // it.
        error.observable.subscribe {
            if (it) {
                audioGateway.close()
            }
        }.untilDestroy()

        bottomSheetStateChange.observable
            .subscribe(bottomSheetState.consumer)
            .untilDestroy()

        // The mini-player fades as the sheet opens: input 0 gives alpha 1 and input 1 gives alpha
        // 0.
        bottomSheetPositionChange.observable
            .map { 1 - it }
            .subscribe(bottomSheetPlayerAlpha.consumer)
            .untilDestroy()

        // The toolbar fades only to half: input 0 gives alpha 0.5 and input 1 gives alpha 1.
        bottomSheetPositionChange.observable
            .map { 1 - (1 - it) / 2 }
            .subscribe(toolbarAlpha.consumer)
            .untilDestroy()

        // The filter against the current value drops emissions that would not change visibility.
        bottomSheetState.observable
            .map { it != BottomSheetBehavior.STATE_EXPANDED }
            .filter { bottomSheetPlayerVisibility.value != it }
            .subscribe(bottomSheetPlayerVisibility.consumer)
            .untilDestroy()

        bottomSheetState.observable
            .map { it == BottomSheetBehavior.STATE_EXPANDED }
            .filter { toolbarVisibility.value != it }
            .subscribe(toolbarVisibility.consumer)
            .untilDestroy()

        // Back first collapses an expanded sheet while audio is playing; otherwise it closes the
        // player and leaves, and backAction also increments the feedback counter below.
        checkExpandedAndBack.observable
            .subscribe {
                if (bottomSheetState.value == BottomSheetBehavior.STATE_EXPANDED && isPlaying.value) {
                    sendNavigationMessage(CollapseBottomSheet())
                } else {
                    audioGateway.close()
                    backAction.consumer.accept(Unit)
                }
            }.untilDestroy()

        expand.observable
            .subscribe {
                sendNavigationMessage(ExpandBottomSheet())
            }.untilDestroy()

        // Each allowed tap moves to SpeedProvider.nextOf the current speed; the new value reaches
        // the gateway through the isLoading/currentSpeed subscription below.
        changeSpeed.observable
            //don't change speed if media player is not initialized yet
            .withLatestFrom(
                isLoading.observable.startWith(false),
                BiFunction { action: Unit, isLoading: Boolean -> action to isLoading }
            )
            .filter { (_, isLoading) -> !isLoading }
            .map { (action, _) -> action }
            .withLatestFrom(
                preparingProgress.observable.startWith(false),
                BiFunction { action: Unit, isPreparing: Boolean -> action to isPreparing }
            )
            .filter { (_, isPreparing) -> !isPreparing }
            .map { (action, _) -> action }
            .withLatestFrom(
                error.observable.startWith(false),
                BiFunction { action: Unit, error: Boolean -> action to error }
            )
            .filter { (_, error) -> !error }
            .map { (action, _) -> action }
            .withLatestFrom(
                isWaitingForNetwork.observable.startWith(false),
                BiFunction { action: Unit, isWaitingForNetwork: Boolean -> action to isWaitingForNetwork }
            )
            .filter { (_, isWaitingForNetwork) -> !isWaitingForNetwork }
            .map { (action, _) -> action }
            .withLatestFrom(currentSpeed.observable) { _, speed -> speed }
            .subscribe {
                // Writing to currentSpeed also triggers the subscription that calls setSpeed.
                currentSpeed.consumer.accept(SpeedProvider.nextOf(it))
            }.untilDestroy()

        // Entering the waiting-for-network state disables the progress bar, so every true becomes
        // false.
        isWaitingForNetwork.observable.filter { it }
            .map { !it }
            .subscribe(progressBarEnabled.consumer)
            .untilDestroy()

        // The end of preparing, not its start, emits false here, which enables the progress bar.
        preparingProgress.observable.filter { !it }
            .map { !it }
            .subscribe(progressBarEnabled.consumer)
            .untilDestroy()

        // Any speed change made while loading, including the speed loaded with the audio, is
        // applied once loading reports false, and again on every later speed change.
        isLoading.observable
            .combineLatest(currentSpeed.observable)
            .filter { (isLoading, _) -> !isLoading }
            .subscribe { (_, speed) ->
                Timber.d("Set speed: $speed")
                audioGateway.setSpeed(speed)
            }
            .untilDestroy()

        // The progress bar is enabled only when there is no network wait, no preparing and a known
        // duration above zero.
        Observables.combineLatest(
            isWaitingForNetwork.observable,
            preparingProgress.observable,
            duration.observable
        )
            .filter {
                !it.first && !it.second
            }
            .filter {
                it.third > 0
            }
            .map { true }
            .subscribe(progressBarEnabled.consumer)
            .untilDestroy()

        backAction.observable.subscribe {
            feedbackGateway.increaseCounter()
        }.untilDestroy()
    }

    /**
     * The player is closed only if it still holds this screen's audio and is paused; otherwise
     * playback goes on after the screen is gone.
     */
    override fun onDestroy() {
        audioGateway.removePlayerEventsListener(this)
        val audio = audioGateway.getAudio()
        if (audio != null && audio == this.audio.value && !isPlaying.value) {
            audioGateway.close()
        }
        super.onDestroy()
    }

    override fun onPlaying(currentPosition: Long) {
        isPlaying.consumer.accept(true)
    }

    override fun onPaused(currentPosition: Long) {
        isPlaying.consumer.accept(false)
    }

    /**
     * Closing the player hides the bottom sheet through navigation, not through a local state.
     */
    override fun onClose() {
        sendNavigationMessage(HideBottomSheet())
    }

    override fun onSetSpeed(speed: Float) {
        Timber.d("Current speed: $speed")
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Timber.d("isLoading: $isLoading")
        this.isLoading.consumer.accept(isLoading)
    }

    override fun onPreparing() {
        preparingProgress.consumer.accept(true)
        isWaitingForNetwork.consumer.accept(false)
    }

    /**
     * Preparing, waiting and error all end here, because a successful prepare means the player can
     * play.
     */
    override fun onPrepared() {
        preparingProgress.consumer.accept(false)
        isWaitingForNetwork.consumer.accept(false)
        // A prepare after an error (see the play/pause subscription) ends the error state.
        error.consumer.accept(false)
        // The saved position is applied only on the first prepare, so a later prepare, such as a
        // retry after an error, does not jump back to it.
        initialPosition?.let {
            Timber.d("Set position...")
            audioGateway.setPosition(it.playlistPosition, it.positionInMillis)
            // clear saved initial position
            initialPosition = null
        }
    }

    override fun onDurationChanged(duration: Long) {
        this.duration.consumer.accept(duration)
    }

    /**
     * A new track resets progress to 0 and recomputes the title for its playlist position.
     */
    override fun onTrackChanged(playlistPosition: Int) {
        title.consumer.accept(audio.value.getTitle(context, playlistPosition))
        progress.consumer.accept(DEFAULT_PROGRESS)
    }

    /**
     * Only the target time is kept, so the seek bar jumps to the new position at once.
     */
    override fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long) {
        progress.consumer.accept(toTimeInMillis)
    }

    override fun onPlaylistEnded() {
    }

    /**
     * Waiting for network replaces preparing, so preparing is cleared to unblock the progress bar
     * logic.
     */
    override fun onWaitingForNetwork() {
        isWaitingForNetwork.consumer.accept(true)
        preparingProgress.consumer.accept(false)
    }

    /**
     * The message is not kept; only the flag is set, and preparing is cleared so play/pause can
     * retry.
     */
    override fun onError(error: String) {
        this.error.consumer.accept(true)
        preparingProgress.consumer.accept(false)
    }

    override fun onReleased() {
        isPlaying.consumer.accept(false)
    }

    /**
     * This feeds progress, which reaches progressFiltered only while the user is not dragging the
     * seek bar.
     */
    override fun onPlayerProgress(currentPosition: Long) {
        progress.consumer.accept(currentPosition)
    }

    /**
     * Formats milliseconds as [h:]mm:ss with hours shown only when above zero; for example,
     * 3725000 gives "1:02:05", 65000 gives "01:05" and a negative value is clamped to "00:00".
     */
    private fun Long.millisToHMS(): String {
        var timeInMillis = this

        if (timeInMillis < 0) timeInMillis = 0

        stringBuilder.setLength(0)

        val hours = TimeUnit.MILLISECONDS.toHours(timeInMillis)
        // The hours are subtracted before the minutes are taken, so minutes stay below 60; seconds
        // are then taken from what remains after the minutes.
        val remainingMin = timeInMillis - TimeUnit.HOURS.toMillis(hours)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMin)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMin - TimeUnit.MINUTES.toMillis(minutes))
        if (hours > 0) {
            stringBuilder.append(hours).append(":")
        }
        if (minutes < 10) {
            stringBuilder.append("0")
        }
        stringBuilder.append(minutes)
            .append(":")
        if (seconds < 10) {
            stringBuilder.append("0")
        }
        stringBuilder.append(seconds)
        return stringBuilder.toString()
    }

    companion object {
        private const val REWIND_STEP = 15000L
        private const val DEFAULT_PROGRESS = 0L
        private const val DEFAULT_PLAYLIST_POSITION = 0
    }
}

/** Pairs every value of either source with the latest of the other (rxkotlin has this for Flowable only). */
private fun <T : Any, R : Any> io.reactivex.Observable<T>.combineLatest(other: io.reactivex.Observable<R>) =
    Observables.combineLatest(this, other)
