/*
 * Empty navigation message; a plain class, so there is no structural equality.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class NetworkErrorMessage : NavigationMessage
