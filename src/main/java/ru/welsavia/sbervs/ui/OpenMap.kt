/*
 * Navigation message carrying one address string, non-null but otherwise unchecked.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenMap(val address: String) : NavigationMessage
