/*
 * Navigation message without payload; the class itself is the signal.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ShowLearningScreen : NavigationMessage
