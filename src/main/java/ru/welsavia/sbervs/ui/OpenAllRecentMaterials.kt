/*
 * Empty navigation message; instances never equal each other unless identical.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class OpenAllRecentMaterials : NavigationMessage
