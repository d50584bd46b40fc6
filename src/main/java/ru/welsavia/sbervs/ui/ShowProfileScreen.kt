/*
 * Empty navigation message; plain class, so compared by reference, not content.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ShowProfileScreen : NavigationMessage
