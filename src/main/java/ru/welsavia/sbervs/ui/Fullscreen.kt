/*
 * Navigation message carrying one Boolean flag, true or false, fixed at construction.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class Fullscreen(val fullscreen: Boolean) : NavigationMessage
