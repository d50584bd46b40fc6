/*
 * Navigation message carrying a path string and a title string.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenPdfReader(
    val path: String,
    val title: String
) : NavigationMessage
