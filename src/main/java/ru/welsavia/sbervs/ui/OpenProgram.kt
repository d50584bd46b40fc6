/*
 * Navigation message carrying one integer program id and nothing else.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenProgram(val programId: Int) : NavigationMessage
