package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

/**
 * Carries the error the auth redirect failed with, as given.
 */
class OpenAuthErrorScreen(val throwable: Throwable) : NavigationMessage
