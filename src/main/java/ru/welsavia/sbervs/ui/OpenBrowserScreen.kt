/*
 * Navigation message carrying two strings, a link and a title, both required.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenBrowserScreen(
    val link: String,
    val title: String
) : NavigationMessage
