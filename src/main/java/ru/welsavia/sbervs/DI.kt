/*
 * Lists every Koin module the app starts with. TheApplication passes this list to
 * startAndroidContext, so a module left out of it contributes no definitions at runtime.
 */
package ru.welsavia.sbervs

import org.koin.android.module.AndroidModule
import ru.welsavia.sbervs.database.DatabaseModule
import ru.welsavia.sbervs.domain.InteractorModule
import ru.welsavia.sbervs.gateway.GatewayModule
import ru.welsavia.sbervs.network.NetworkModule
import ru.welsavia.sbervs.player.PlayerModule
import ru.welsavia.sbervs.storage.StorageModule
import ru.welsavia.sbervs.system.SystemModule
import ru.welsavia.sbervs.ui.UiModule

fun allModules(): List<AndroidModule> = listOf(
    AppModule(),
    SystemModule(),
    StorageModule(),
    NetworkModule(),
    GatewayModule(),
    InteractorModule(),
    UiModule(),
    PlayerModule(),
    DatabaseModule()
)
