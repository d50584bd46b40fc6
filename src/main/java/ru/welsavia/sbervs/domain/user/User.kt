/*
 * Immutable user record holding an id, name, email and avatar string.
 */
package ru.welsavia.sbervs.domain.user

data class User(
    val id: Int,
    val name: String,
    val email: String,
    val avatar: String
)
