/*
 * Navigation message without data; only its type tells receivers anything.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenAllDownloads : NavigationMessage
