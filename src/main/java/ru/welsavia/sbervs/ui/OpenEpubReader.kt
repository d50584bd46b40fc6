/*
 * Navigation message carrying a file string and an integer book id.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenEpubReader(
    val file: String,
    val bookId: Int
) : NavigationMessage
