/*
 * Navigation message whose only content is one integer code, read-only.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ApiErrorMessage(val code: Int) : NavigationMessage
