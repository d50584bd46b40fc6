/*
 * Keeps the signed-in user both in memory and in SharedPreferences, and serves it as a Single.
 * Construction restores the user whenever a stored id is present. getUser returns the cached copy
 * unless none exists or a refresh is requested. In that case it loads from UserApi and stores the
 * result through saveUser. clearCache wipes both the field and the stored keys, so the next
 * getUser goes to the network.
 */
package ru.welsavia.sbervs.gateway

import android.content.SharedPreferences
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.domain.user.User
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.UserApi
import ru.welsavia.sbervs.network.dto.toUser
import timber.log.Timber

class UserGateway(
    private val api: UserApi,
    private val prefs: SharedPreferences
) {

    /**
     * Null means no user is known; it is set in init or by saveUser, and reset by clearCache.
     */
    private var user: User? = null

    init {
        val id = prefs.getInt(KEY_USER_ID, EMPTY_USER_ID)
        val name = prefs.getString(KEY_USER_NAME, EMPTY_USER_NAME)
        val email = prefs.getString(KEY_USER_EMAIL, EMPTY_USER_EMAIL)
        val avatar = prefs.getString(KEY_USER_AVATAR, EMPTY_USER_AVATAR)

        // EMPTY_USER_ID (-1) marks that nothing is stored; any other id relies on name, email and
        // avatar having been saved with it, as saveUser does.
        if (id != EMPTY_USER_ID) {
            user = User(id, name!!, email!!, avatar!!)
        }
    }

    fun getUser(needToRefresh: Boolean = false): Single<User> = if (user == null || needToRefresh) {
        handleApiResponse(api.getUser())
            .subscribeOn(Schedulers.io())
            .map { response -> response.get().toUser() }
            .doOnSuccess { user -> saveUser(user) }
            .observeOn(AndroidSchedulers.mainThread())
    } else {
        Single.just(user!!)
            .subscribeOn(Schedulers.io())
    }

    fun clearCache() {
        user = null
        Timber.tag("!!").d("user logout: {$user}")
        prefs.edit().remove(KEY_USER_ID).apply()
        prefs.edit().remove(KEY_USER_NAME).apply()
        prefs.edit().remove(KEY_USER_EMAIL).apply()
        prefs.edit().remove(KEY_USER_AVATAR).apply()
    }

    private fun saveUser(user: User) {
        this.user = user
        Timber.tag("!!").d("user auth: {$user}")
        prefs.edit().putInt(KEY_USER_ID, user.id).apply()
        prefs.edit().putString(KEY_USER_NAME, user.name).apply()
        prefs.edit().putString(KEY_USER_EMAIL, user.email).apply()
        prefs.edit().putString(KEY_USER_AVATAR, user.avatar).apply()
    }

    companion object {
        /** Preferences keys */
        private const val KEY_USER_ID: String = "key_user_id"
        private const val KEY_USER_NAME: String = "key_user_name"
        private const val KEY_USER_EMAIL: String = "key_user_email"
        private const val KEY_USER_AVATAR: String = "key_user_avatar"

        /** Preferences default values */
        private const val EMPTY_USER_ID = -1
        private const val EMPTY_USER_NAME = ""
        private const val EMPTY_USER_EMAIL = ""
        private const val EMPTY_USER_AVATAR = ""
    }
}
