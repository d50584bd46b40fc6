/*
 * Navigation message without fields; every instance is equal only to itself.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ForceReloginMessage : NavigationMessage
