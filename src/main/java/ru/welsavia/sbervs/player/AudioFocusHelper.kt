/*
 * Ties playback of a media session to Android audio focus: subclasses supply the play, pause,
 * volume and toggle actions, and this class decides when to call them. onPlaying records that
 * playback is wanted and requests focus; a grant, whether immediate or delayed through
 * onAudioFocusChange, installs this object as the session callback. A loss pauses, and a duck
 * halves the volume. startWhenReady and lastAudioFocusState together decide whether a later gain
 * resumes playback. abandonAudioFocus detaches the callback and gives focus back, and does nothing
 * while focus is not held.
 */
package ru.welsavia.sbervs.player

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import timber.log.Timber

abstract class AudioFocusHelper(val context: Context, private val mediaSessionCompat: MediaSessionCompat) :
    AudioManager.OnAudioFocusChangeListener, MediaSessionCompat.Callback() {

    companion object {
        private const val VOLUME_DEFAULT = 1.0F
        private const val VOLUME_DUCK = 0.5F
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var isAudioFocusGranted = false
    private var startWhenReady = false
    /**
     * Handler() uses the looper of the thread that constructs this object, so that thread needs a
     * looper; on Android O and later focus changes are delivered on it.
     */
    private val audioFocusHandler = Handler()
    private var lastAudioFocusState: Int = -1
    /**
     * Assigned only on Android O and later, by requestAudioFocus; abandonAudioFocus reads it only
     * on those versions and only once focus is marked held, which needs a request first.
     */
    private lateinit var focusRequest: AudioFocusRequest

    abstract fun play()
    abstract fun pause()
    abstract fun setVolume(volume: Float)
    abstract fun playOrPause()

    /**
     * Every change is stored so onPaused can tell a pause caused by focus loss from any other
     * pause.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        lastAudioFocusState = focusChange
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Focus is held again, also when a delayed request is granted only now, so
                // abandonAudioFocus gives it up.
                isAudioFocusGranted = true
                mediaSessionCompat.setCallback(this)
                setVolume(VOLUME_DEFAULT)
                if (startWhenReady) {
                    play()
                }
            }
            // Permanent and transient losses both pause and drop the held flag, but leave
            // startWhenReady set, so a later AUDIOFOCUS_GAIN calls play() again.
            AudioManager.AUDIOFOCUS_LOSS -> {
                isAudioFocusGranted = false
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                isAudioFocusGranted = false
                pause()
            }
            // Focus and playback are kept here; only the volume drops, and the next gain restores
            // it to 1.0.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                setVolume(VOLUME_DUCK)
            }
        }
    }

    /**
     * Only a headset hook key on its release toggles playback, so one click toggles once; the
     * event still goes on to the base class.
     */
    override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
        if (Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent?.action) {
            val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!
            if (KeyEvent.KEYCODE_HEADSETHOOK == event.keyCode) {
                if (KeyEvent.ACTION_UP == event.action) {
                    playOrPause()
                }
            }
        }
        return super.onMediaButtonEvent(mediaButtonEvent)
    }

    /**
     * Repeated calls are cheap because requestAudioFocus returns at once while focus is already
     * held.
     */
    fun onPlaying() {
        startWhenReady = true
        requestAudioFocus()
    }

    fun onPaused() {
        // after a focus loss, keep startWhenReady as it is
        if (lastAudioFocusState != AudioManager.AUDIOFOCUS_LOSS &&
            lastAudioFocusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) {
            startWhenReady = false
        }
    }

    override fun onPlay() {
        play()
    }

    override fun onPause() {
        pause()
    }

    private fun requestAudioFocus() {
        if (isAudioFocusGranted) {
            return
        }

        val audioFocusRequestResult: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // Accepting delayed gain means the request can return AUDIOFOCUS_REQUEST_DELAYED,
            // which matches neither branch below; the grant then arrives later as AUDIOFOCUS_GAIN
            // in onAudioFocusChange.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttrs)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this, audioFocusHandler)
                .build()
            audioFocusRequestResult = audioManager.requestAudioFocus(focusRequest)
        } else {
            audioFocusRequestResult = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }

        when (audioFocusRequestResult) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                Timber.d("audio focus granted")
                isAudioFocusGranted = true
                mediaSessionCompat.setCallback(this)
            }
            // A refused request pauses at once, so playback never goes on without focus.
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                Timber.d("audio focus request failed")
                isAudioFocusGranted = false
                pause()
            }
        }
    }

    fun abandonAudioFocus() {
        if (isAudioFocusGranted) {
            // The session callback is cleared before focus is released, so media buttons and
            // transport controls stop reaching this object.
            mediaSessionCompat.setCallback(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(focusRequest)
            } else {
                audioManager.abandonAudioFocus(this)
            }
            isAudioFocusGranted = false
        }
    }

}
