/*
 * Builds PlayerRemoteViews from the Android Context registered in Koin.
 */
package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.audio.remote.PlayerRemoteViews

internal class PlayerRemoteViewsProvider(
    private val applicationContext: Context
) : () -> PlayerRemoteViews {
    /**
     * The Android Context is fully qualified because the imported Koin Context has the same simple
     * name.
     */
    override fun invoke() =
                    PlayerRemoteViews(
                        applicationContext.get<android.content.Context>()
                    )
}
