/*
 * Registers one AuthStateStorage bean with Koin, built on the SharedPreferences bound under the
 * name auth_prefs.
 */
package ru.welsavia.sbervs.storage

import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context

class StorageModule : AndroidModule() {
    override fun context(): Context = applicationContext {
        bean {
            AuthStateStorage(
                prefs = get(name = "auth_prefs")
            )
        }
    }
}
