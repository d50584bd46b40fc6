/*
 * Navigation message with no data; its type alone is the signal.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class Back : NavigationMessage
