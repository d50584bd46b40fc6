/*
 * Navigation message carrying one integer material id, with no range check.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenAudioPlayer(val materialId: Int) : NavigationMessage
