/*
 * Navigation message holding one FeedbackType value, fixed when it is built.
 */
package ru.welsavia.sbervs.ui

import me.dmdev.rxpm.navigation.NavigationMessage
import ru.welsavia.sbervs.ui.feedback.FeedbackType

class OpenFeedbackScreen(val feedbackType: FeedbackType) : NavigationMessage
