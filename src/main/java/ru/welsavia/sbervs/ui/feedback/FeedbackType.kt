/*
 * Selects the feedback screen's wording and its thank-you message.
 */
package ru.welsavia.sbervs.ui.feedback

enum class FeedbackType {
    IMPROVE, SUPPORT
}
