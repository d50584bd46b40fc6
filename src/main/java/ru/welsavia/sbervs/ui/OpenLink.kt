/*
 * Navigation message with a link and optional header map defaulting to null.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenLink(
    val link: String,
    val extraHeaders: Map<String, String>? = null
) : NavigationMessage
