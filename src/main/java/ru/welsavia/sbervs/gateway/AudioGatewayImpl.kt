/*
 * Controls audio playback by sending command intents to PlayerService, and turns the player's
 * callbacks into statement reports through StatementsGateway. setAudio starts the service and
 * registers this object as a listener, which binds to the service. Listeners added before the
 * binding completes are queued and handed to the service's callback on connect. Each session is
 * identified by viewId and also tracks a first-launch flag and the playlist position. onReleased
 * resets these fields, and onClose unbinds and reports termination.
 */
package ru.welsavia.sbervs.gateway

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.domain.statement.Type
import ru.welsavia.sbervs.extension.getTitle
import ru.welsavia.sbervs.player.audio.PlayerService
import timber.log.Timber

class AudioGatewayImpl(
    val context: Context,
    private val statementsGateway: StatementsGateway
) : AudioGateway, AudioGateway.PlayerCallback {

    companion object {
        const val INITIAL_FIRST_LAUNCH = true
        const val INITIAL_PLAYLIST_POSITION = 0
    }

    /**
     * Taken from the binder on connect and cleared in onClose. While it is null, listener changes
     * cannot reach the service.
     */
    private var audioGatewayCallback: AudioGateway.AudioGatewayCallback? = null

    private var audio: Audio? = null

    private var isBound = false

    private var playlistPosition: Int = INITIAL_PLAYLIST_POSITION

    /**
     * Listeners waiting for the binding. Because this is a HashSet, adding the same listener twice
     * before connecting queues it only once.
     */
    private val listeners = HashSet<AudioGateway.PlayerCallback>()


    /**
     * Stays true until the first onPlaying of a session, so launched and initialized are reported
     * only once per session.
     */
    private var firstLaunch: Boolean = INITIAL_FIRST_LAUNCH
    /**
     * Shared by all reports of one session and replaced in clearCachedValues.
     */
    private var viewId: String = statementsGateway.getUniqueViewId()


    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            isBound = true
            val localBinder = binder as PlayerService.LocalBinder
            audioGatewayCallback = localBinder.callback

            for (callback in listeners) {
                audioGatewayCallback?.addListener(callback)
            }
            // Clearing after the flush keeps these listeners from being registered again on a
            // later connect.
            listeners.clear()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Only the flag is reset here; audioGatewayCallback keeps its reference until onClose.
            isBound = false
        }
    }

    override fun setAudio(audio: Audio) {
        this.audio = audio
        startServiceInternal(PlayerService.getAudioIntent(context, audio))
        // Registering itself is what triggers the bind when not yet bound, so the reporting
        // callbacks start only after setAudio.
        addPlayerEventsListener(this)
    }

    override fun getAudio(): Audio? {
        return audio
    }

    override fun playOrPause() {
        startServiceInternal(PlayerService.getPlayPauseIntent(context))
    }

    override fun play() {
        startServiceInternal(PlayerService.getPlayIntent(context))
    }

    override fun pause() {
        startServiceInternal(PlayerService.getPauseIntent(context))
    }

    override fun setSpeed(speed: Float) {
        startServiceInternal(PlayerService.getSpeedIntent(context, speed))
    }

    override fun fastForward(stepInMillis: Long) {
        startServiceInternal(PlayerService.getFastForwardIntent(context, stepInMillis))
    }

    override fun rewind(stepInMillis: Long) {
        startServiceInternal(PlayerService.getRewindIntent(context, stepInMillis))
    }

    override fun seekTo(positionInMillis: Long) {
        startServiceInternal(PlayerService.getSeekToIntent(context, positionInMillis))
    }

    override fun setPosition(playlistPosition: Int, positionInMillis: Long) {
        startServiceInternal(
            PlayerService.getPositionIntent(
                context,
                playlistPosition,
                positionInMillis
            )
        )
    }

    override fun close() {
        // Uses plain startService on every Android version, unlike the other commands.
        context.startService(PlayerService.getCloseIntent(context))
    }

    override fun setVolume(volume: Float) {
        startServiceInternal(PlayerService.getVolumeIntent(context, volume))
    }

    override fun addPlayerEventsListener(listener: AudioGateway.PlayerCallback) {
        // While bound, the listener goes straight to the service. Otherwise it is queued and
        // bindService is called with the same connection, so each call made before the connection
        // completes issues another bind request.
        if (isBound) {
            audioGatewayCallback?.addListener(listener)
        } else {
            listeners.add(listener)

            val intent = Intent(context, PlayerService::class.java)
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun removePlayerEventsListener(listener: AudioGateway.PlayerCallback): Boolean {
        // Returns false when no service callback is held. Listeners still queued in listeners are
        // not removed here.
        return audioGatewayCallback?.removeListener(listener) ?: false
    }

    override fun onPlaying(currentPosition: Long) {
        audio?.let { safeAudio ->
            val title = safeAudio.getTitle(context, playlistPosition)
            // The first onPlaying after construction or onReleased sends launched and then
            // initialized. Every onPlaying, including that first one, also sends played with the
            // current position.
            if (firstLaunch) {
                firstLaunch = false
                statementsGateway.launched(
                    id = safeAudio.id,
                    title = title,
                    type = Type.AUDIO,
                    viewId = viewId
                ).subscribe()

                statementsGateway.initialized(
                    id = safeAudio.id,
                    title = title,
                    type = Type.AUDIO,
                    viewId = viewId
                ).subscribe()
            }

            statementsGateway.played(
                id = safeAudio.id,
                title = title,
                type = Type.AUDIO,
                viewId = viewId,
                timeInMillis = currentPosition
            ).subscribe()
        }
    }

    override fun onPreparing() {
        // NOP
    }

    override fun onPrepared() {
        // NOP
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // NOP
    }

    override fun onPlayerProgress(currentPosition: Long) {
        // NOP
    }

    override fun onDurationChanged(duration: Long) {
        // NOP
    }

    override fun onPaused(currentPosition: Long) {
        audio?.let { safeAudio ->
            statementsGateway.paused(
                id = safeAudio.id,
                title = safeAudio.getTitle(context, playlistPosition),
                type = Type.AUDIO,
                viewId = viewId,
                timeInMillis = currentPosition
            ).subscribe()
        }
    }

    /**
     * Stored so that later reports title the track currently playing through getTitle.
     */
    override fun onTrackChanged(playlistPosition: Int) {
        this.playlistPosition = playlistPosition
    }

    override fun onSetSpeed(speed: Float) {
        // NOP
    }

    override fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long) {
        audio?.let { safeAudio ->
            statementsGateway.seeked(
                id = safeAudio.id,
                title = safeAudio.getTitle(context, playlistPosition),
                type = Type.AUDIO,
                viewId = viewId,
                currentTimeInMillis = fromTimeInMillis, targetTimeInMillis = toTimeInMillis
            ).subscribe()
        }
    }

    override fun onPlaylistEnded() {
        audio?.let { safeAudio ->
            val title = safeAudio.getTitle(context, playlistPosition)
            // The end of the playlist is reported as two statements, passed and then completed,
            // both with the same title.
            statementsGateway.passed(
                id = safeAudio.id,
                title = title,
                type = Type.AUDIO,
                viewId = viewId
            ).subscribe()

            statementsGateway.completed(
                id = safeAudio.id,
                title = title,
                type = Type.AUDIO,
                viewId = viewId
            ).subscribe()
        }
    }

    override fun onWaitingForNetwork() {
        // NOP
    }

    /**
     * Any player error is reported as abandoned; the error text itself is not forwarded.
     */
    override fun onError(error: String) {
        audio?.let { safeAudio ->
            statementsGateway.abandoned(
                id = safeAudio.id,
                title = safeAudio.getTitle(context, playlistPosition),
                type = Type.AUDIO,
                viewId = viewId
            ).subscribe()
        }
    }

    override fun onReleased() {
        // Resets the session state but keeps audio and the binding, so the next onPlaying starts a
        // new session under a fresh viewId.
        clearCachedValues()
    }

    override fun onClose() {
        Timber.d("Unbind service")
        // audio is captured before it is cleared so the terminated report can still name it.
        // playlistPosition is not reset here, so the title uses the last track.
        val closedAudio = audio
        audio = null
        audioGatewayCallback = null
        // Android throws IllegalArgumentException if serviceConnection is not currently bound.
        context.unbindService(serviceConnection)
        isBound = false

        closedAudio?.let { safeAudio ->
            statementsGateway.terminated(
                id = safeAudio.id,
                title = safeAudio.getTitle(context, playlistPosition),
                type = Type.AUDIO,
                viewId = viewId
            ).subscribe()
        }
    }

    private fun startServiceInternal(intent: Intent) {
        // From Android O, the service started this way must call startForeground shortly
        // afterwards, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun clearCachedValues() {
        // These are the same values as at construction, so a session after release is reported
        // like the first one.
        firstLaunch = INITIAL_FIRST_LAUNCH
        playlistPosition = INITIAL_PLAYLIST_POSITION
        viewId = statementsGateway.getUniqueViewId()
    }
}
