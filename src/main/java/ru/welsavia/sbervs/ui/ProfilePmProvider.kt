package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.profile.ProfilePm

/**
 * Resolves all four dependencies from Koin on every call; each call returns a new ProfilePm.
 */
internal class ProfilePmProvider(private val applicationContext: Context) : () -> ProfilePm {

    override fun invoke(): ProfilePm = with(applicationContext) { ProfilePm(get(), get(), get(), get()) }
}
