/*
 * Registers the app's system-level helpers with Koin so that other components can obtain them by
 * type, and each get() argument is filled from the definitions Koin holds.
 */
package ru.welsavia.sbervs.system

import org.koin.android.module.AndroidModule
import ru.welsavia.sbervs.common.ShowcaseHelper
import ru.welsavia.sbervs.network.AuthConfig
import ru.welsavia.sbervs.network.ProdAuthConfig

class SystemModule : AndroidModule() {

    override fun context() = applicationContext {
        provide { ResourceHelper(context) }
        provide { OutIntentsHelper(context, get()) }
        provide { AudioNotificationsHelper(context, get()) }
        provide { BottomSheetHelper() }
        provide { createAuthConfig() }
        provide { NetworkHelper(get()) }
        provide { FileDownloadNotificationHelper(get(), get()) }
        provide { ShowcaseHelper(get()) }
        provide { FolioHelper(get(), get(), get()) }
        provide { DeepLinkHelper(get()) }
        provide { InAppUpdatesHelper(context) }
    }

    /**
     * The AuthConfig provided by this module is always the production one.
     */
    private fun createAuthConfig(): AuthConfig = ProdAuthConfig()

}
