/*
 * Empty navigation message; receivers can only match on its type.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ExpandBottomSheet : NavigationMessage
