/*
 * Field-less navigation message; receivers react to its type alone, nothing more.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ShowHomeScreen : NavigationMessage
