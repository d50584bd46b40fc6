/*
 * Field-less navigation message; receivers match it by type, not by value.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class Logout : NavigationMessage
