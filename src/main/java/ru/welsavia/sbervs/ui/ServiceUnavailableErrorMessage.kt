/*
 * Empty navigation message; not a data class, so equality is identity.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ServiceUnavailableErrorMessage : NavigationMessage
