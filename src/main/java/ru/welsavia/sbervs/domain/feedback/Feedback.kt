/*
 * Holds the fields of one feedback message to be sent.
 */
package ru.welsavia.sbervs.domain.feedback

data class Feedback(
    val apiKey: String,
    val useridentifier: String,
    val department: String,
    val subject: String,
    val recipient: String,
    val message: String
)
