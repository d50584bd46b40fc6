/*
 * Wraps an ExoPlayer 2 player behind the app's Player interface using inner state objects, one of
 * which is held in currentState at a time. Every public call is forwarded to the current state.
 * That state either acts on the live player, moves to another state through setCurrentState, or
 * logs the call as illegal; reads a state does not override throw. Preparing builds a concatenated
 * playlist and a fresh player with an event listener, and that listener's callbacks drive the
 * moves to Prepared, Paused, WaitingForNetwork and Error. Each state change is announced to the
 * registered callbacks, and listeners added later receive a snapshot of the current state.
 */
package ru.welsavia.sbervs.player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.progress.Position
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.NetworkStateGateway
import ru.welsavia.sbervs.storage.AuthStateStorage

import timber.log.Timber

class ExoPlayer(
    private val networkStateGateway: NetworkStateGateway,
    private val authStateStorage: AuthStateStorage,
    private val context: Context,
    private val exceptionLoggerGateway: ExceptionLoggerGateway
) : Player {
    /**
     * Used only to build the user agent string passed to every data source factory in Preparing.
     */
    private val applicationName = context.getString(R.string.app_name)

    /**
     * Starts as Empty, so reads of position, duration or playlist index throw until a player is
     * prepared; it is replaced only through setCurrentState.
     */
    private var currentState: State = Empty()

    /**
     * Created anew by each Preparing and set back to null by release; every state except Empty
     * dereferences it with !!, so those states rely on it being present while they are current.
     */
    var simpleExoPlayer: ExtendedSimpleExoPlayer? = null
        private set

    /**
     * Index of the playlist item last reported through onTrackChanged. Its value of -1 means none
     * yet, so the first discontinuity onto index 0 still counts as a change; it outlives
     * individual players and is reset only in release.
     */
    private var lastPlaylistPosition: Int = DEFAULT_LAST_PLAYLIST_POSITION
    /**
     * Assigned in Preparing before any later state exists; WaitingForNetwork re-prepares this same
     * source after reconnection.
     */
    private lateinit var playlist: ConcatenatingMediaSource

    /**
     * A set, so addListener ignores duplicates and each callback is notified once per event.
     */
    override val listeners = hashSetOf<Player.PlayerCallback>()

    /**
     * Reading volume in Empty, Preparing or Error throws, while setting it there is only logged.
     */
    override var volume: Float
        get() = currentState.volume
        set(value) {
            currentState.volume = value
        }

    /**
     * Read only when Preparing builds its player, so changing it later has no effect until the
     * next prepare.
     */
    override var loop: Boolean = false

    override val isPlaying: Boolean
        get() = currentState.isPlaying

    /**
     * Setting it seeks through simpleExoPlayer.seekTo in every state that holds a player; in Empty
     * and Preparing both getter and setter throw.
     */
    override var positionInMillis: Long
        get() = currentState.positionInMillis
        set(value) {
            currentState.positionInMillis = value
        }

    /**
     * Outside Prepared, Playing, Paused and WaitingForNetwork the setter only logs and the getter
     * throws.
     */
    override var speed: Float
        get() = currentState.speed
        set(value) {
            currentState.speed = value
        }

    override val duration: Long
        get() = currentState.duration

    override val isReleased: Boolean
        get() = currentState.isReleased

    /**
     * Base for all states: it supplies the fallbacks (throwing getters, logged no-op actions) and
     * the transitions valid from anywhere, which are prepare, release, waitingNetwork and error.
     * Subclasses override only what applies to them.
     */
    private abstract inner class State {
        open var isPlaying = false

        open val isPrepared = false

        open var positionInMillis: Long
            get() = throw IllegalStateException()
            set(value) {
                throw IllegalStateException()
            }

        open val playlistPosition: Int
            get() = throw IllegalStateException()

        open val duration: Long
            get() = throw IllegalStateException()

        open var volume: Float
            get() = throw IllegalStateException()
            set(value) {
                Timber.e("illegal state for set volume")
            }

        open var speed: Float
            get() = throw IllegalArgumentException()
            set(value) {
                Timber.e("illegal state for set speed")
            }

        open val isReleased = false

        /**
         * Default used by Empty: moves straight to a new Preparing. States that own a player
         * override this to release it first.
         */
        open fun prepare(uris: List<Uri>) {
            setCurrentState(Preparing(uris))
        }

        open fun prepared() = Timber.e("illegal state for prepared")

        open fun play() = Timber.e("illegal state for play")

        open fun pause() = Timber.e("illegal state for pause")

        open fun setPosition(playlistPosition: Int, positionInMillis: Long = 0L) =
            Timber.e("illegal state for setPosition")

        open fun notifyListeners() = Timber.e("illegal state for notifyListeners")

        /**
         * The state becomes Empty before the player is nulled, so no state that dereferences
         * simpleExoPlayer stays current once it is gone. The index reset makes the next player's
         * first item report as a track change.
         */
        fun release() {
            Timber.d("release")
            setCurrentState(Empty())
            simpleExoPlayer?.run {
                exoPlayer.stop()
                exoPlayer.release()
                simpleExoPlayer = null
                lastPlaylistPosition = DEFAULT_LAST_PLAYLIST_POSITION
            }
            // Listeners are told even when no player existed, for example when release is called
            // on Empty.
            listeners.forEach {
                it.onReleased()
            }
        }

        /**
         * Called from onPlayerError; WaitingForNetwork reads the player's playWhenReady when
         * constructed, so a player must exist.
         */
        fun waitingNetwork() {
            setCurrentState(WaitingForNetwork())
        }

        fun error(error: String?) {
            setCurrentState(Error(error))
        }
    }

    /**
     * Initial and post-release state: getters without a default throw, and play, pause and
     * setPosition are only logged.
     */
    private inner class Empty : State() {
        override val isReleased = true
    }

    /**
     * Builds the whole player in its constructor, so the player exists before setCurrentState
     * makes this state current. Readiness arrives later, when ExoPlayerEventListener calls
     * prepared().
     */
    private inner class Preparing(
        uris: List<Uri>
    ) : State() {

        override val isReleased = false
        private var playWhenReady = false

        init {
            Timber.d("prepare uri: $uris")
            val extractorsFactory = DefaultExtractorsFactory()
            // A fresh source replaces the previous playlist; a player from before was already
            // released by the calling state's prepare.
            playlist = ConcatenatingMediaSource()

            for (uri in uris) {
                // Host comparison is case-insensitive; a URI without a host throws here.
                val host = uri.host!!.toLowerCase()
                // Only the media host and its subdomains get the Authorization header with the
                // bearer token, and this throws if no access token is stored. Other hosts get no
                // extra headers.
                val headers = if (host == "media-host.example" || host.endsWith(".media-host.example")) {
                    hashMapOf(
                        context.getString(R.string.authorization_header_key) to
                                context.getString(
                                    R.string.bearer_token,
                                    authStateStorage.accessToken!!
                                )
                    )
                } else {
                    mapOf()
                }
                // Each URI gets its own data source factory, so headers apply per source.
                val dataSourceFactory = CustomDataSourceFactory(
                    context,
                    Util.getUserAgent(context, applicationName),
                    DefaultBandwidthMeter(),
                    headers
                )
                val source = ExtractorMediaSource(
                    uri,
                    dataSourceFactory,
                    extractorsFactory,
                    null,
                    null
                )
                // Sources are appended in list order, so a URI's index in uris is its window index
                // in the player and in onTrackChanged.
                playlist.addMediaSource(source)
            }
            // A new player per prepare, with a new event listener whose flags start from scratch.
            simpleExoPlayer = ExtendedSimpleExoPlayer(
                context = context,
                renderersFactory = DefaultRenderersFactory(context),
                trackSelector = DefaultTrackSelector(),
                loadControl = DefaultLoadControl(),
                exceptionLoggerGateway = exceptionLoggerGateway
            )
            simpleExoPlayer!!.exoPlayer.addListener(ExoPlayerEventListener())
            simpleExoPlayer!!.addSeekListener(SeekPlayerEventListener())
            // Preparation is asynchronous: STATE_READY later reaches onPlayerStateChanged, which
            // calls prepared() on whatever state is current then.
            simpleExoPlayer!!.exoPlayer.prepare(playlist)
            // REPEAT_MODE_ALL repeats the whole playlist rather than a single item.
            simpleExoPlayer!!.exoPlayer.repeatMode =
                if (loop) com.google.android.exoplayer2.Player.REPEAT_MODE_ALL
                else com.google.android.exoplayer2.Player.REPEAT_MODE_OFF
        }

        /**
         * Preparing again mid-way drops the half-prepared player and starts over with the new
         * URIs.
         */
        override fun prepare(uris: List<Uri>) {
            release()
            super.prepare(uris)
        }

        /**
         * The player is not ready yet, so the intent is recorded and applied in prepared(). It is
         * also kept in the player's playWhenReady, which WaitingForNetwork restores after an error.
         */
        override fun play() {
            playWhenReady = true
            simpleExoPlayer!!.exoPlayer.playWhenReady = true
        }

        override fun pause() {
            playWhenReady = false
            simpleExoPlayer!!.exoPlayer.playWhenReady = false
        }

        /**
         * Goes through currentState after the switch, so play() runs on the new Prepared state and
         * moves on to Playing.
         */
        override fun prepared() {
            setCurrentState(Prepared())
            if (playWhenReady) {
                currentState.play()
            }
        }

        override fun notifyListeners() {
            listeners.forEach {
                it.onPreparing()
            }
        }
    }

    /**
     * Ready but neither playing nor paused yet; left on the first play or pause.
     */
    private inner class Prepared : State() {

        init {
            Timber.d("prepared")
        }

        override val isPrepared = true
        override var positionInMillis: Long
            get() = simpleExoPlayer!!.exoPlayer.currentPosition
            set(value) = simpleExoPlayer!!.seekTo(value)

        override val playlistPosition: Int
            get() = simpleExoPlayer!!.exoPlayer.currentWindowIndex

        override val duration: Long
            get() = simpleExoPlayer!!.exoPlayer.duration

        override val isReleased = false

        override var volume: Float
            get() = simpleExoPlayer!!.exoPlayer.volume
            set(value) {
                simpleExoPlayer!!.exoPlayer.volume = value
            }

        /**
         * The new PlaybackParameters keep the current pitch, so only tempo changes; the player
         * then reports the change through onPlaybackParametersChanged as onSetSpeed.
         */
        override var speed: Float
            get() = simpleExoPlayer!!.exoPlayer.playbackParameters.speed
            set(value) {
                Timber.d("Speed selected: $value")
                val playbackParameter = PlaybackParameters(
                    value,
                    simpleExoPlayer!!.exoPlayer.playbackParameters.pitch
                )
                simpleExoPlayer!!.exoPlayer.playbackParameters = playbackParameter
            }

        override fun prepare(uris: List<Uri>) {
            release()
            super.prepare(uris)
        }

        /**
         * The Playing and Paused constructors set playWhenReady, so creating the state is what
         * starts or stops playback.
         */
        override fun play() = setCurrentState(Playing())

        override fun pause() = setCurrentState(Paused())

        override fun setPosition(playlistPosition: Int, positionInMillis: Long) {
            simpleExoPlayer!!.seekTo(playlistPosition, positionInMillis)
        }

        override fun notifyListeners() {
            listeners.forEach {
                it.onPrepared()
            }
        }
    }

    /**
     * Constructing this state starts playback. play() is not overridden, so a second play is only
     * logged.
     */
    private inner class Playing : State() {

        init {
            Timber.d("play")
            simpleExoPlayer!!.exoPlayer.playWhenReady = true
        }

        override val isPrepared = true
        override var isPlaying = true

        override var positionInMillis: Long
            get() = simpleExoPlayer!!.exoPlayer.currentPosition
            set(value) = simpleExoPlayer!!.seekTo(value)

        override val playlistPosition: Int
            get() = simpleExoPlayer!!.exoPlayer.currentWindowIndex

        override val duration: Long
            get() = simpleExoPlayer!!.exoPlayer.duration

        override var speed: Float
            get() = simpleExoPlayer!!.exoPlayer.playbackParameters.speed
            set(value) {
                Timber.d("Speed selected: $value")
                val playbackParameter = PlaybackParameters(
                    value,
                    simpleExoPlayer!!.exoPlayer.playbackParameters.pitch
                )
                simpleExoPlayer!!.exoPlayer.playbackParameters = playbackParameter
            }

        override val isReleased = false

        override var volume: Float
            get() = simpleExoPlayer!!.exoPlayer.volume
            set(value) {
                simpleExoPlayer!!.exoPlayer.volume = value
            }

        override fun prepare(uris: List<Uri>) {
            release()
            super.prepare(uris)
        }

        override fun pause() = setCurrentState(Paused())

        override fun setPosition(playlistPosition: Int, positionInMillis: Long) {
            simpleExoPlayer!!.seekTo(playlistPosition, positionInMillis)
        }

        override fun notifyListeners() {
            listeners.forEach {
                // Reads currentState, which setCurrentState has already set to this state by the
                // time listeners are notified.
                it.onPlaying(currentState.positionInMillis)
            }
        }
    }

    /**
     * Constructing this state stops playback; it is also entered when the playlist ends.
     */
    private inner class Paused : State() {

        init {
            Timber.d("pause")
            simpleExoPlayer!!.exoPlayer.playWhenReady = false
        }

        override val isPrepared = true

        override var positionInMillis: Long
            get() = simpleExoPlayer!!.exoPlayer.currentPosition
            set(value) {
                simpleExoPlayer!!.seekTo(value)
            }

        override val playlistPosition: Int
            get() = simpleExoPlayer!!.exoPlayer.currentWindowIndex

        override val duration: Long
            get() = simpleExoPlayer!!.exoPlayer.duration

        override var speed: Float
            get() = simpleExoPlayer!!.exoPlayer.playbackParameters.speed
            set(value) {
                Timber.d("Speed selected: $value")
                val playbackParameter = PlaybackParameters(
                    value,
                    simpleExoPlayer!!.exoPlayer.playbackParameters.pitch
                )
                simpleExoPlayer!!.exoPlayer.playbackParameters = playbackParameter
            }

        override var isReleased = false

        override var volume: Float
            get() = simpleExoPlayer!!.exoPlayer.volume
            set(value) {
                simpleExoPlayer!!.exoPlayer.volume = value
            }

        override fun prepare(uris: List<Uri>) {
            release()
            super.prepare(uris)
        }

        override fun play() {
            // Resuming is refused at the end of the item: with contentPosition 180000 and duration
            // 180000 the state stays Paused, so after the end playback needs a seek or a new
            // prepare first.
            if (simpleExoPlayer!!.exoPlayer.contentPosition < duration) {
                setCurrentState(Playing())
            }
        }

        override fun setPosition(playlistPosition: Int, positionInMillis: Long) {
            simpleExoPlayer!!.seekTo(playlistPosition, positionInMillis)
        }

        override fun notifyListeners() {
            listeners.forEach {
                it.onPaused(positionInMillis)
            }
        }
    }

    /**
     * Entered after an HTTP loading failure. It keeps the failed player and records play and pause
     * requests until the network returns.
     */
    private inner class WaitingForNetwork : State() {

        /**
         * Copies the player's intent at the moment of failure, so isPlaying keeps reporting
         * playing while the network is down.
         */
        override var isPlaying: Boolean = simpleExoPlayer!!.exoPlayer.playWhenReady

        /**
         * Captured so a reconnection can tell whether the player it waited for is still the
         * current one.
         */
        private val waitedPlayer = simpleExoPlayer

        init {
            Timber.d("waiting for network")
            // Re-prepare the playlist once the network is back, keeping position and state
            networkStateGateway.isNetworkConnected()
                .filter { it }
                .take(1)
                .subscribe {
                    Timber.d("Network connected. Returning player to previous state.")
                    // Only the player this state waits for: if it was released or replaced while
                    // offline, nothing is re-prepared.
                    if (simpleExoPlayer === waitedPlayer) {
                        // The flags keep the playback position but reset the player's state. The
                        // next STATE_READY then calls prepared() here, because onPlayerError
                        // cleared the listener's isPrepared flag.
                        simpleExoPlayer?.exoPlayer?.prepare(playlist, false, true)
                    }
                }
        }

        override var positionInMillis: Long
            get() = simpleExoPlayer!!.exoPlayer.currentPosition
            set(value) {
                simpleExoPlayer!!.seekTo(value)
            }

        override val playlistPosition: Int
            get() = simpleExoPlayer!!.exoPlayer.currentWindowIndex

        override val duration: Long
            get() = simpleExoPlayer!!.exoPlayer.duration

        override var volume: Float
            get() = simpleExoPlayer!!.exoPlayer.volume
            set(value) {
                simpleExoPlayer!!.exoPlayer.volume = value
            }

        override var speed: Float
            get() = simpleExoPlayer!!.exoPlayer.playbackParameters.speed
            set(value) {
                Timber.d("Speed selected: $value")
                val playbackParameter = PlaybackParameters(
                    value,
                    simpleExoPlayer!!.exoPlayer.playbackParameters.pitch
                )
                simpleExoPlayer!!.exoPlayer.playbackParameters = playbackParameter
            }

        override var isReleased = false

        override fun prepare(uris: List<Uri>) {
            release()
            super.prepare(uris)
        }

        /**
         * Returns to Prepared, then to Playing or Paused according to the playWhenReady that
         * play() and pause() kept up to date while offline. Example: playing when the error hit,
         * then paused while offline, ends in Paused.
         */
        override fun prepared() {
            setCurrentState(Prepared())
            if (simpleExoPlayer!!.exoPlayer.playWhenReady) {
                currentState.play()
            } else {
                currentState.pause()
            }
        }

        /**
         * No state change here, so listeners are notified directly; the player flag is what
         * prepared() reads on reconnection.
         */
        override fun play() {
            isPlaying = true
            simpleExoPlayer!!.exoPlayer.playWhenReady = true
            listeners.forEach {
                it.onPlaying(positionInMillis)
            }
        }

        override fun pause() {
            isPlaying = false
            simpleExoPlayer!!.exoPlayer.playWhenReady = false
            listeners.forEach {
                it.onPaused(positionInMillis)
            }
        }

        override fun notifyListeners() {
            listeners.forEach {
                it.onWaitingForNetwork()
            }
        }
    }

    /**
     * Left only through prepare, release or a later player callback; play, pause and setPosition
     * are only logged, while position and duration still read the failed player.
     */
    private inner class Error(
        val error: String?
    ) : State() {

        init {
            Timber.d("error")
        }

        override var positionInMillis: Long
            get() = simpleExoPlayer!!.exoPlayer.currentPosition
            set(value) {
                simpleExoPlayer!!.seekTo(value)
            }

        override val duration: Long
            get() = simpleExoPlayer!!.exoPlayer.duration

        override val isReleased = false

        override fun prepare(uris: List<Uri>) {
            release()
            super.prepare(uris)
        }

        override fun notifyListeners() {
            listeners.forEach {
                // A null message reaches listeners as an empty string.
                it.onError(error.orEmpty())
            }
        }
    }

    /**
     * Forwards seeks reported by the wrapper as onSeekTo with the from and to positions.
     */
    private inner class SeekPlayerEventListener : ExtendedSimpleExoPlayer.SeekListener {
        override fun onSeek(fromTimeInMillis: Long, toTimeInMillis: Long) {
            listeners.forEach { it.onSeekTo(fromTimeInMillis, toTimeInMillis) }
        }
    }

    /**
     * One instance per player; it turns ExoPlayer callbacks into state transitions and listener
     * events.
     */
    private inner class ExoPlayerEventListener : com.google.android.exoplayer2.Player.EventListener {
        /**
         * Starts true so the first STATE_READY reports duration and progress.
         * onPositionDiscontinuity sets it again on an item change, so duration and progress are
         * sent again at the next STATE_READY.
         */
        private var isTrackChanged: Boolean = true
        /**
         * Makes prepared() run only on the first STATE_READY after preparation or after an error,
         * not on every buffering-to-ready change.
         */
        private var isPrepared = false
        /**
         * Keeps STATE_ENDED from being handled twice until the player is ready again.
         */
        private var isStateEnded = false

        override fun onLoadingChanged(isLoading: Boolean) {
            listeners.forEach { it.onLoadingChanged(isLoading) }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {

        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            listeners.forEach { it.onSetSpeed(playbackParameters.speed) }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Timber.d("onPlayerStateChanged playbackState: $playbackState; isPrepared: $isPrepared")
            when (playbackState) {
                com.google.android.exoplayer2.Player.STATE_READY -> {
                    isStateEnded = false
                    if (!isPrepared) {
                        isPrepared = true
                        // Dispatched to whichever state is current: Preparing and
                        // WaitingForNetwork move on, other states only log it.
                        currentState.prepared()
                    }
                    if (isTrackChanged) {
                        isTrackChanged = false
                        listeners.forEach { listener ->
                            listener.onDurationChanged(currentState.duration)
                            listener.onPlayerProgress(currentState.positionInMillis)
                        }
                    }
                }
                com.google.android.exoplayer2.Player.STATE_ENDED -> {
                    if (!isStateEnded) {
                        isStateEnded = true
                        listeners.forEach { it.onPlaylistEnded() }
                        // Playing.pause moves to Paused, so the player is left paused at the end.
                        currentState.pause()
                    }
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Timber.e(error.cause)
            // Cleared so the STATE_READY after a re-prepare counts as a fresh preparation.
            isPrepared = false
            // Only HTTP failures while loading a source are treated as lost network and retried
            // when connectivity returns, except an error status from the server, which a retry
            // gets again. Every other failure ends in Error.
            if (error.type == ExoPlaybackException.TYPE_SOURCE && error.cause is HttpDataSource.HttpDataSourceException &&
                error.cause !is HttpDataSource.InvalidResponseCodeException
            ) {
                currentState.waitingNetwork()
            } else {
                currentState.error(error.message)
            }
        }

        /**
         * Called for seeks and automatic moves between items alike; only a change of playlist
         * index is reported.
         */
        override fun onPositionDiscontinuity(reason: Int) {
            try {
                // Throws IllegalStateException in Empty, Preparing and Error, which the catch
                // below logs and ignores.
                val newIndex = currentState.playlistPosition
                if (newIndex != lastPlaylistPosition) {
                    isTrackChanged = true
                    lastPlaylistPosition = newIndex
                    Timber.d("onPositionDiscontinuity newIndex: $newIndex")
                    // Example: playback moves from item 0 to 1, lastPlaylistPosition becomes 1 and
                    // listeners get onTrackChanged(1); a later seek within item 1 reports nothing
                    // here.
                    listeners.forEach { listener ->
                        listener.onTrackChanged(currentState.playlistPosition)
                        listener.onDurationChanged(currentState.duration)
                        listener.onPlayerProgress(currentState.positionInMillis)
                    }
                }
            } catch (e: IllegalStateException) {
                Timber.e(e)
            }
        }
    }

    override fun prepare(uri: Uri) {
        prepare(listOf(uri))
    }

    override fun prepare(uris: List<Uri>) {
        currentState.prepare(uris)
    }

    override fun play() {
        currentState.play()
    }

    override fun pause() {
        currentState.pause()
    }

    /**
     * Item index and offset within it; throws IllegalStateException in Empty, Preparing and Error.
     */
    override fun getPlaylistPosition(): Position {
        return Position(
            currentState.playlistPosition,
            currentState.positionInMillis
        )
    }

    /**
     * Only Prepared, Playing and Paused seek; elsewhere the call is only logged.
     */
    override fun setPlaylistPosition(playlistPosition: Int, positionInMillis: Long) {
        currentState.setPosition(playlistPosition, positionInMillis)
    }

    override fun release() {
        currentState.release()
    }

    override fun addListener(listener: Player.PlayerCallback) {
        // Only a listener not yet registered gets a snapshot.
        val isNewListener = listeners.add(listener)

        if (isNewListener) {
            // In Empty, Preparing and Error the snapshot throws at the playlist index before any
            // callback is sent, so the listener gets none and the exception is logged.
            try {
                notifyNewListener(listener)
            } catch (e: IllegalStateException) {
                Timber.i("Can't notify listener. Player not initialized yet.")
            }
        }
    }

    override fun removeListener(listener: Player.PlayerCallback): Boolean {
        return listeners.remove(listener)
    }

    /**
     * Sends index, duration, position and speed, then the state's own callback, then onPlaying or
     * onPaused. currentState.notifyListeners broadcasts to every registered listener, not only the
     * new one.
     */
    private fun notifyNewListener(listener: Player.PlayerCallback) {
        if (currentState.isPrepared) {
            listener.onPrepared()
        }
        listener.onTrackChanged(currentState.playlistPosition)
        listener.onDurationChanged(currentState.duration)
        listener.onPlayerProgress(currentState.positionInMillis)
        listener.onSetSpeed(currentState.speed)
        currentState.notifyListeners()

        if (currentState.isPlaying) {
            listener.onPlaying(currentState.positionInMillis)
        } else {
            listener.onPaused(currentState.positionInMillis)
        }
    }

    /**
     * Assigns before notifying, so callbacks that query the player, and Playing.notifyListeners
     * reading currentState, already see the new state.
     */
    private fun setCurrentState(value: State) {
        currentState = value
        value.notifyListeners()
    }

    companion object {
        const val DEFAULT_LAST_PLAYLIST_POSITION = -1
    }
}
