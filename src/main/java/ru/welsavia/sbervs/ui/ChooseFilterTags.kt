/*
 * Navigation message carrying a single TagsType value and nothing else.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage
import ru.welsavia.sbervs.ui.filtertags.TagsType

class ChooseFilterTags(val tagType: TagsType) : NavigationMessage
