/*
 * Runs one Player for one Audio at a time. Commands arrive as Intents built by the companion
 * factories and dispatched in onStartCommand, or as media-button events handed to the injected
 * MediaSessionCompat. Player events come back through the PlayerCallback overrides, which drive
 * audio focus and the foreground notification, while the service publishes metadata and playback
 * state to the media session. Bound clients reach the service through LocalBinder and register
 * listeners that receive player events directly, plus main-thread progress ticks and the close
 * event from the service. Progress is saved on play/pause, seek, audio switch and destroy.
 */
package ru.welsavia.sbervs.player.audio

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.session.MediaButtonReceiver

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.koin.android.ext.android.inject
import org.koin.standalone.releaseContext

import ru.welsavia.sbervs.Scopes
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.domain.progress.SaveAudioProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveAudioSpeedInteractor
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.player.Player
import ru.welsavia.sbervs.system.AudioNotificationsHelper

import timber.log.Timber

/** Плеер: управление воспроизведением. */
class PlayerService : Service(), Player.PlayerCallback, AudioGateway.AudioGatewayCallback {

    /**
     * Hands bound clients the service as an AudioGatewayCallback, so they can add and remove
     * listeners without knowing the service class.
     */
    inner class LocalBinder : Binder() {
        val callback: AudioGateway.AudioGatewayCallback = this@PlayerService
    }

    companion object {
        private val TAG = PlayerService::class.java.simpleName

        /**
         * Each factory below sets exactly one of these actions, and onStartCommand switches on it;
         * an unknown or missing action is ignored.
         */
        private const val ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE"
        private const val ACTION_PAUSE = "ACTION_PAUSE"
        private const val ACTION_PLAY = "ACTION_PLAY"
        private const val ACTION_SET_AUDIO = "ACTION_SET_AUDIO"
        private const val ACTION_SET_SPEED = "ACTION_SET_SPEED"
        private const val ACTION_FAST_FORWARD = "ACTION_FAST_FORWARD"
        private const val ACTION_REWIND = "ACTION_REWIND"
        private const val ACTION_SEEK_TO_POSITION_IN_MILLIS = "ACTION_SEEK_TO_POSITION_IN_MILLIS"
        private const val ACTION_SET_VOLUME = "ACTION_SET_VOLUME"
        private const val ACTION_SET_PLAYLIST_POSITION = "ACTION_SET_PLAYLIST_POSITION"
        private const val ACTION_CLOSE = "ACTION_CLOSE"

        /**
         * EXTRA_REWIND_STEP is shared by fast-forward and rewind, and EXTRA_POSITION_IN_MILLIS by
         * seek and set-playlist-position.
         */
        private const val EXTRA_AUDIO = "EXTRA_AUDIO"
        private const val EXTRA_SPEED_VALUE = "EXTRA_SPEED_VALUE"
        private const val EXTRA_REWIND_STEP = "EXTRA_REWIND_STEP"
        private const val EXTRA_POSITION_IN_MILLIS = "EXTRA_POSITION_IN_MILLIS"
        private const val EXTRA_VOLUME = "EXTRA_VOLUME"
        private const val EXTRA_PLAYLIST_POSITION = "EXTRA_PLAYLIST_POSITION"

        /**
         * onStartCommand reads this extra back with getParcelableExtra, so Audio has to be
         * Parcelable.
         */
        fun getAudioIntent(context: Context, audio: Audio): Intent = Intent(context, PlayerService::class.java).apply {
            action = ACTION_SET_AUDIO
            putExtra(EXTRA_AUDIO, audio)
        }

        fun getPlayPauseIntent(context: Context) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_PLAY_PAUSE
        }

        fun getPlayIntent(context: Context) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_PLAY
        }

        fun getPauseIntent(context: Context) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_PAUSE
        }

        fun getSpeedIntent(context: Context, speed: Float) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_SET_SPEED
            putExtra(EXTRA_SPEED_VALUE, speed)
        }

        /**
         * The step is in milliseconds and is added to the current position; fastForward clamps the
         * result to the duration.
         */
        fun getFastForwardIntent(context: Context, stepInMillis: Long) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_FAST_FORWARD
            putExtra(EXTRA_REWIND_STEP, stepInMillis)
        }

        fun getRewindIntent(context: Context, stepInMillis: Long) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_REWIND
            putExtra(EXTRA_REWIND_STEP, stepInMillis)
        }

        fun getSeekToIntent(context: Context, timeInMillis: Long) = Intent(context, PlayerService::class.java).apply {
            putExtra(EXTRA_POSITION_IN_MILLIS, timeInMillis)
            action = ACTION_SEEK_TO_POSITION_IN_MILLIS
        }

        fun getVolumeIntent(context: Context, volume: Float) = Intent(context, PlayerService::class.java).apply {
            putExtra(EXTRA_VOLUME, volume)
            action = ACTION_SET_VOLUME
        }

        /**
         * Switches to another track of the current playlist and starts it at the given offset;
         * onStartCommand falls back to 0 for a missing extra.
         */
        fun getPositionIntent(context: Context, playlistPosition: Int, positionInMillis: Long) =
            Intent(context, PlayerService::class.java).apply {
                putExtra(EXTRA_PLAYLIST_POSITION, playlistPosition)
                putExtra(EXTRA_POSITION_IN_MILLIS, positionInMillis)
                action = ACTION_SET_PLAYLIST_POSITION
            }

        /**
         * onCreate wraps this intent in closePendingIntent, which every notification receives, so
         * the close control comes back through onStartCommand as ACTION_CLOSE.
         */
        fun getCloseIntent(context: Context) = Intent(context, PlayerService::class.java).apply {
            action = ACTION_CLOSE
        }

        // Интервал обновления позиции воспроизведения.
        private const val PROGRESS_UPDATE_INTERVAL = 500L
    }

    /**
     * True only between startForegroundInternal and stopForegroundInternal; updateNotification
     * uses it to choose between the first startForeground and a later refresh.
     */
    private var isForeground = false

    private val binder = LocalBinder()

    /**
     * Listeners kept here get the progress ticks and onClose, which the service sends itself; a
     * set keeps a listener that is added twice from being called twice.
     */
    private var listeners = hashSetOf<AudioGateway.PlayerCallback>()

    /**
     * Resolved lazily by Koin under the named definition "player_default".
     */
    private val player: Player by inject("player_default")

    private lateinit var headsetReceiver: HeadsetBroadcastReceiver

    private val notificationsHelper: AudioNotificationsHelper by inject()
    private val audioFocus: AudioPlayerAudioFocusHelper by inject()
    private val mediaSessionCompat: MediaSessionCompat by inject("media_session_audio")
    private val saveAudioProgressInteractor: SaveAudioProgressInteractor by inject()
    private val exceptionLoggerGateway: ExceptionLoggerGateway by inject()
    private val saveAudioSpeedInteractor: SaveAudioSpeedInteractor by inject()

    // Handler для выполнения задач в основном потоке.
    private val uiThreadHandler = Handler()

    // Билдер для состояния воспроизведения.
    private val stateBuilder = PlaybackStateCompat.Builder()
        .setActions(
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE
        )

    // Звук.
    private var audio: Audio? = null

    // PendingIntent закрытия проигрывателя.
    private lateinit var closePendingIntent: PendingIntent

    // Runnable для обработки времени воспроизведения.
    private val progressUpdateRunnable = object : Runnable {
        // Sends the current position to every listener. An IllegalStateException from the player
        // is logged instead of ending the loop. The task reposts itself only while playing, so the
        // loop stops on its own after a pause. For example, 2 s of playback yields about four
        // ticks.
        override fun run() {
            // Нотифицируем слушателей с интервалом. A player still preparing has no position yet,
            // so nothing is sent then.
            try {
                listeners.forEach { it.onPlayerProgress(player.positionInMillis) }
            } catch (e: IllegalStateException) {
                Timber.e(e)
            }

            if (player.isPlaying) {
                // Если играем – значит обновим через пол-секунды еще раз.
                uiThreadHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)
            }
        }
    }

    /**
     * The service registers itself as a player listener, so onPlaying, onPaused, onPreparing,
     * onTrackChanged and onError arrive here.
     */
    override fun onCreate() {
        super.onCreate()

        player.loop = false
        player.addListener(this)

        registerHeadsetBroadcastReceiver()
        closePendingIntent = PendingIntent.getService(applicationContext, 0, getCloseIntent(applicationContext), 0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // handleIntent returns null for anything that is not a media-button intent, including a
        // null intent; only then are the service's own actions checked.
        if (MediaButtonReceiver.handleIntent(mediaSessionCompat, intent) == null) {
            when (intent?.action) {
                // The !! throws if the intent carries no Audio, so callers should build it with
                // getAudioIntent.
                ACTION_SET_AUDIO -> setAudio(intent.getParcelableExtra<Audio>(EXTRA_AUDIO)!!)

                ACTION_PLAY_PAUSE -> pauseOrResumePlayer()

                ACTION_PAUSE -> pausePlayer()

                ACTION_PLAY -> resumePlayer()

                // A missing extra becomes speed 0f and is also persisted by setSpeed.
                ACTION_SET_SPEED -> setSpeed(intent.getFloatExtra(EXTRA_SPEED_VALUE, 0f))

                ACTION_SEEK_TO_POSITION_IN_MILLIS -> seekTo(intent.getLongExtra(EXTRA_POSITION_IN_MILLIS, 0L))

                ACTION_FAST_FORWARD -> fastForward(intent.getLongExtra(EXTRA_REWIND_STEP, 0L))

                ACTION_REWIND -> rewind(intent.getLongExtra(EXTRA_REWIND_STEP, 0L))

                // Without the extra, volume falls back to full, 1.0f.
                ACTION_SET_VOLUME -> setVolume(intent.getFloatExtra(EXTRA_VOLUME, 1.0f))

                ACTION_SET_PLAYLIST_POSITION -> setPosition(
                    intent.getIntExtra(EXTRA_PLAYLIST_POSITION, 0),
                    intent.getLongExtra(EXTRA_POSITION_IN_MILLIS, 0L)
                )

                ACTION_CLOSE -> closePlayer()
            }
        }

        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    /**
     * saveProgress runs before player.release because it reads the player's playlist position. The
     * progress task is removed first so it cannot tick against a released player. Koin instances
     * bound to Scopes.AUDIO_PLAYER are released last.
     */
    override fun onDestroy() {
        super.onDestroy()

        Timber.d("onDestroy service")

        unregisterReceiver(headsetReceiver)
        audioFocus.abandonAudioFocus()
        stopMediaSession()
        uiThreadHandler.removeCallbacks(progressUpdateRunnable)
        saveProgress()
        player.removeListener(this)
        player.release()

        releaseContext(Scopes.AUDIO_PLAYER)
    }

    override fun onBind(intent: Intent): IBinder {
        Timber.d(TAG, "PlayerService bound")

        return binder
    }

    override fun onRebind(intent: Intent) {
        super.onRebind(intent)
        Timber.d(TAG, "PlayerService onRebind")
    }

    override fun onUnbind(intent: Intent): Boolean {
        Timber.d(TAG, "PlayerService onUnbind")
        return super.onUnbind(intent)
    }

    /**
     * The listener is registered twice: on the player for playback events, and locally for
     * progress ticks and onClose.
     */
    override fun addListener(listener: AudioGateway.PlayerCallback) {
        player.addListener(listener)
        listeners.add(listener)
    }

    /**
     * The returned value reflects only the local set, not the player's own registration.
     */
    override fun removeListener(listener: AudioGateway.PlayerCallback): Boolean {
        player.removeListener(listener)
        return listeners.remove(listener)
    }

    /**
     * Reports the current track's index, so the notification shows the track that is actually
     * playing.
     */
    override fun onPlaying(currentPosition: Long) {
        audioFocus.onPlaying()
        updateNotification(true, player.getPlaylistPosition().playlistPosition)
    }

    override fun onPaused(currentPosition: Long) {
        audioFocus.onPaused()
        updateNotification(false, player.getPlaylistPosition().playlistPosition)
    }

    /**
     * Uses the default track index 0 and a paused state, since nothing is playing yet.
     */
    override fun onPreparing() {
        updateNotification(false)
    }

    override fun onTrackChanged(playlistPosition: Int) {
        // isPlaying falls back to player.isPlaying(); onPreparing uses playlist position 0.
        updateNotification(playlistPosition = playlistPosition)
    }

    /**
     * Clearing audio makes any later saveProgress a no-op for the failed item. stopSelf then leads
     * to onDestroy, which abandons focus and releases the player once more.
     */
    override fun onError(error: String) {
        audio = null
        audioFocus.abandonAudioFocus()
        stopMediaSession()
        player.release()
        stopSelf()
    }

    /**
     * Listens for headset plug changes and AUDIO_BECOMING_NOISY; HeadsetBroadcastReceiver decides
     * what to do with them.
     */
    private fun registerHeadsetBroadcastReceiver() {
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        headsetReceiver = HeadsetBroadcastReceiver()
        registerReceiver(headsetReceiver, filter)
    }

    /**
     * An Audio equal to the current one is ignored, so resending the same item does not restart
     * playback. Progress of the previous item is saved under its own id before audio is replaced,
     * and the old progress loop is cancelled.
     */
    private fun setAudio(audio: Audio) {
        if (this.audio != audio) {
            if (this.audio != null) {
                saveProgress()
            }

            this.audio = audio

            uiThreadHandler.removeCallbacks(progressUpdateRunnable)

            // The same builder is published twice: at once without art, then again with the
            // poster when Glide delivers it. If the poster fails, the text-only metadata
            // stays.
            val metadata = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, audio.title)
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, audio.author)

            // submit() loads the poster without a view target. Returning true from both callbacks
            // tells Glide the result is already handled.
            Glide.with(this).asBitmap().load(audio.posterUrl).listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Glide calls this on its own thread; the media session is used on the main thread.
                    uiThreadHandler.post {
                        // This adds the art to the builder that was already published and builds
                        // it again, so title and author are kept.
                        startMediaSession(
                            metadata
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource)
                                .build()
                        )
                    }

                    return true
                }

            }).submit()

            Timber.d("!! url: " + audio.audioUrls.joinToString())
            // The player is prepared with every URL of the item, in the same order as audioUrls.
            player.prepare(audio.audioUrls.map { Uri.parse(it) })

            startMediaSession(metadata.build())
        }
    }

    /**
     * Sets the metadata, marks the session active and republishes play/pause state from
     * player.isPlaying.
     */
    private fun startMediaSession(metadataCompat: MediaMetadataCompat) {
        mediaSessionCompat.setMetadata(metadataCompat)
        mediaSessionCompat.isActive = true
        updatePlaybackState(player.isPlaying)
    }

    /**
     * The position is reported as unknown and the rate as 1.0f whatever player.speed is; only
     * playing and paused are distinguished.
     */
    private fun updatePlaybackState(playing: Boolean) {
        val state = if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        mediaSessionCompat.setPlaybackState(
            stateBuilder
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build()
        )
    }

    /**
     * Publishes STOPPED before deactivating, so controllers see the final state.
     */
    private fun stopMediaSession() {
        mediaSessionCompat.setPlaybackState(
            stateBuilder
                .setState(
                    PlaybackStateCompat.STATE_STOPPED,
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                    1.0f
                )
                .build()
        )
        mediaSessionCompat.isActive = false
    }

    /**
     * Progress is saved in both branches, so pause and resume each record where the listener is.
     */
    private fun pauseOrResumePlayer() {
        if (player.isPlaying) {
            player.pause()
            updatePlaybackState(false)
        } else {
            player.play()
            updatePlaybackState(true)
            // This branch and resumePlayer start the progress loop when playback begins.
            uiThreadHandler.post(progressUpdateRunnable)
        }

        saveProgress()
    }

    /**
     * The isPlaying guard keeps a repeated play command from posting a second progress loop.
     */
    private fun resumePlayer() {
        if (!player.isPlaying) {
            player.play()
            updatePlaybackState(true)
            uiThreadHandler.post(progressUpdateRunnable)
        }
        saveProgress()
    }

    private fun pausePlayer() {
        if (player.isPlaying) {
            player.pause()
            updatePlaybackState(false)
        }
        saveProgress()
    }

    /**
     * The speed applies to the current player and is also stored through the interactor.
     */
    private fun setSpeed(speed: Float) {
        player.speed = speed
        saveAudioSpeedInteractor.execute(speed)
    }

    /**
     * Removing before posting gives one immediate tick at the new position and leaves a single
     * loop running.
     */
    private fun seekTo(position: Long) {
        Timber.d(TAG, "seekTo $position")

        player.positionInMillis = position
        uiThreadHandler.removeCallbacks(progressUpdateRunnable)
        uiThreadHandler.post(progressUpdateRunnable)

        saveProgress()
    }

    /**
     * Example: at 590000 ms with a 600000 ms duration and a 30000 ms step, 620000 is clamped to
     * 600000. Unlike seekTo, progress is not saved here.
     */
    private fun fastForward(stepInMillis: Long) {
        var newPosition = player.positionInMillis + stepInMillis

        if (newPosition > player.duration) {
            newPosition = player.duration
        }

        Timber.d(
            TAG,
            "fastForward. Current position ${player.positionInMillis} rewind to $newPosition. Rewind step $stepInMillis"
        )

        player.positionInMillis = newPosition
        uiThreadHandler.post(progressUpdateRunnable)
    }

    /**
     * Example: at 10000 ms with a 30000 ms step, -20000 is clamped to 0.
     */
    private fun rewind(stepInMillis: Long) {
        var newPosition = player.positionInMillis - stepInMillis

        if (newPosition < 0) {
            newPosition = 0
        }

        Timber.d(
            TAG,
            "rewind. Current position ${player.positionInMillis} rewind to $newPosition. Rewind step $stepInMillis"
        )

        player.positionInMillis = newPosition
        uiThreadHandler.post(progressUpdateRunnable)
    }

    private fun setVolume(volume: Float) {
        Timber.d(TAG, "set volume = $volume")
        player.volume = volume
    }

    /**
     * The posted tick reports the new position to listeners right away.
     */
    private fun setPosition(playlistPosition: Int, positionInMillis: Long) {
        Timber.d(TAG, "set playlist position = $playlistPosition, track position = $positionInMillis")

        player.setPlaylistPosition(playlistPosition, positionInMillis)
        uiThreadHandler.post(progressUpdateRunnable)
    }

    /**
     * Listeners hear onClose before teardown. stopSelf leads to onDestroy, which saves progress
     * and releases the player.
     */
    private fun closePlayer() {
        listeners.forEach { it.onClose() }

        Timber.d(TAG, "Close player")
        stopForegroundInternal(true)
        notificationsHelper.cancelNotification()
        stopSelf()
    }

    /**
     * Requires a current audio, since the !! throws when it is null. The first call creates the
     * channel and promotes the service to the foreground with NOTIFICATION_ID; later calls only
     * refresh the notification. The two helper methods take isPlaying and audio in different
     * orders.
     */
    private fun updateNotification(isPlaying: Boolean = player.isPlaying, playlistPosition: Int = 0) {
        if (isForeground) {
            notificationsHelper.showNotification(isPlaying, audio!!, playlistPosition, closePendingIntent)
        } else {
            notificationsHelper.createNotificationsChannel()
            startForegroundInternal(
                AudioNotificationsHelper.NOTIFICATION_ID,
                notificationsHelper.createNotifications(audio!!, isPlaying, playlistPosition, closePendingIntent)
            )
        }
    }

    /**
     * Both wrappers keep isForeground in step with the real foreground state.
     */
    private fun startForegroundInternal(notificationId: Int, notification: Notification) {
        startForeground(notificationId, notification)
        isForeground = true
    }

    private fun stopForegroundInternal(removeNotifications: Boolean) {
        stopForeground(removeNotifications)
        isForeground = false
    }

    /**
     * Does nothing when no audio is set. The save is asynchronous: success and failure are only
     * logged, and an IllegalStateException while reading the playlist position is caught and
     * logged.
     */
    private fun saveProgress() {
        try {
            this.audio?.let { audio ->
                val position = player.getPlaylistPosition()

                saveAudioProgressInteractor
                    .execute(audio.id, position)
                    .subscribe({ Timber.d("Position saved.") }, { Timber.e(it) })
            }
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
    }

    /**
     * Player events the service does not use are left empty; listeners get them directly from the
     * player.
     */
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onSeekTo(fromTimeInMillis: Long, toTimeInMillis: Long) {}
    override fun onPlayerProgress(currentPosition: Long) {}
    override fun onReleased() {}
    override fun onDurationChanged(duration: Long) {}
    override fun onPrepared() {}
    override fun onWaitingForNetwork() {}
    override fun onSetSpeed(speed: Float) {}
    override fun onPlaylistEnded() {}
}
