/*
 * Empty navigation message; not a data class, so instances compare by reference.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class CollapseBottomSheet : NavigationMessage
