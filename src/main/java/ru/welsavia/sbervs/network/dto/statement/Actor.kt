/*
 * Wraps an Account as an actor whose objectType defaults to Agent.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

data class Actor(@Json(name = "account") val account: Account,
                 @Json(name = "objectType") val objectType: String = "Agent")
