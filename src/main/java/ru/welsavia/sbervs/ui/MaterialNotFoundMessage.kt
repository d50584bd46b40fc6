/*
 * Navigation message with no payload; equality falls back to reference identity.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class MaterialNotFoundMessage : NavigationMessage
