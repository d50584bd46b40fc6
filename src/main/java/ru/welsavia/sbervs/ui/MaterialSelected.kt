/*
 * Navigation message holding one Material reference, passed on unchanged to receivers.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage
import ru.welsavia.sbervs.domain.material.Material

class MaterialSelected(val material: Material) : NavigationMessage
