package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.selection.SelectionPm

/**
 * Reads the material id the selection screen set as a Koin property and resolves the rest from
 * Koin on every call, so each call returns a new SelectionPm.
 */
internal class SelectionPmProvider(private val applicationContext: Context) : () -> SelectionPm {

    override fun invoke(): SelectionPm = with(applicationContext) {
        SelectionPm(getProperty(UiModule.SELECTION_SCREEN_MATERIAL_ID), get(), get(), get(), get(), get(), get(), get())
    }
}
