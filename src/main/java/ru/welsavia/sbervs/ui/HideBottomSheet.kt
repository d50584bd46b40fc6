/*
 * Empty navigation message; its class is the whole meaning it carries.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class HideBottomSheet : NavigationMessage
