package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.map.MapPm

/**
 * Reads the address the map screen set as a Koin property and resolves the helpers from Koin on
 * every call, so each call returns a new MapPm.
 */
internal class MapPmProvider(private val applicationContext: Context) : () -> MapPm {

    override fun invoke(): MapPm = with(applicationContext) {
        MapPm(getProperty(UiModule.MAP_SCREEN_ADDRESS), get(), get(), get())
    }
}
