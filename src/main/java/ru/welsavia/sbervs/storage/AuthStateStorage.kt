/*
 * Keeps the access and refresh tokens in the given SharedPreferences, writing each on assignment
 * with a synchronous commit so a following read sees the new value.
 */
package ru.welsavia.sbervs.storage

import android.content.SharedPreferences

class AuthStateStorage(private val prefs: SharedPreferences) {

    companion object {
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_REFRESH_TOKEN = "refreshToken"
    }

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) {
            val editor = prefs.edit()
            editor.putString(KEY_ACCESS_TOKEN, value)
            editor.commit()
        }

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)
        set(value) {
            val editor = prefs.edit()
            editor.putString(KEY_REFRESH_TOKEN, value)
            editor.commit()
        }

    /**
     * Only the access token decides this; a stored refresh token alone does not count.
     */
    fun isAuthorized(): Boolean = accessToken != null

}
