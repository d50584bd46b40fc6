/*
 * Empty navigation message; as a plain class it compares by reference.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenAuthCanceledScreen : NavigationMessage
