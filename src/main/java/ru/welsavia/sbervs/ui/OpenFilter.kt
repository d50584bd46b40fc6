/*
 * Navigation message with no data; its type is the only signal.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenFilter : NavigationMessage
