/*
 * Persists playback speed separately for audio and video players in SharedPreferences. It reads
 * the speed back as a Single, falling back to SpeedProvider.default() when nothing was stored for
 * that kind.
 */
package ru.welsavia.sbervs.gateway

import android.content.SharedPreferences
import io.reactivex.Single
import ru.welsavia.sbervs.player.SpeedProvider

class SpeedGateway(
    private val sharedPreferences: SharedPreferences
) {

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an immediate getSpeed already sees the new value.
     */
    fun saveSpeed(type: PlayerType, speed: Float) {
        sharedPreferences
            .edit()
            .putFloat(provideKey(type), speed)
            .apply()
    }

    fun getSpeed(type: PlayerType): Single<Float> =
        Single.create { emitter ->
            val speed = sharedPreferences.getFloat(provideKey(type), SpeedProvider.default())

            emitter.onSuccess(speed)
        }

    private fun provideKey(type: SpeedGateway.PlayerType) =
        when (type) {
            PlayerType.AUDIO -> SPEED_AUDIO
            PlayerType.VIDEO -> SPEED_VIDEO
        }

    enum class PlayerType {
        AUDIO, VIDEO
    }

    companion object {
        private const val SPEED_AUDIO = "speed_audio"
        private const val SPEED_VIDEO = "speed_video"
    }
}
