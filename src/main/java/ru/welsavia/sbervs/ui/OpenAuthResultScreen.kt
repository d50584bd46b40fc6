/*
 * Navigation message that wraps one Android Intent and hands it on.
 */
package ru.welsavia.sbervs.ui

import android.content.Intent
import me.dmdev.rxpm.navigation.NavigationMessage

class OpenAuthResultScreen(val data: Intent) : NavigationMessage
