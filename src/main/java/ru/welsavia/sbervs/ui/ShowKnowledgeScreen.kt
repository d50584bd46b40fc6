/*
 * Empty navigation message; each instance equals only itself, by reference.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage

class ShowKnowledgeScreen : NavigationMessage
