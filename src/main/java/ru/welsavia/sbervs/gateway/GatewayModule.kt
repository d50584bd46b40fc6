/*
 * Builds the Android Koin module from the definitions in GatewayModuleContext.
 */
package ru.welsavia.sbervs.gateway

import org.koin.android.module.AndroidModule

class GatewayModule : AndroidModule() {
    override fun context() = applicationContext(GatewayModuleContext)
}
