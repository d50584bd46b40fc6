/*
 * Factory function that builds a new ProgressGateway from the progress DAO and a SharedPreferences
 * instance, both resolved from the Koin context on each call.
 */
package ru.welsavia.sbervs.gateway

import android.content.SharedPreferences

import org.koin.dsl.context.Context

import ru.welsavia.sbervs.database.progress.ProgressDao

internal class ProgressGatewayProvider constructor(
    private val applicationContext: Context
) : () -> ProgressGateway {
    override fun invoke(): ProgressGateway {
        val progressDao = applicationContext.get<ProgressDao>()
        // Needs a SharedPreferences binding registered under the name book_prefs.
        val preferences = applicationContext.get<SharedPreferences>("book_prefs")
        return ProgressGateway(
            progressDao,
            preferences
        )
    }
}
