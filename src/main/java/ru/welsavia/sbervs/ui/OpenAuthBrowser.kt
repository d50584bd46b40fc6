/*
 * Field-less navigation message; receivers distinguish it purely by its class.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenAuthBrowser : NavigationMessage
