/*
 * Serialises an account whose JSON name key carries userId, with homePage defaulting to a fixed
 * URL.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

data class Account(@Json(name = "name") val userId: String,
                   @Json(name = "homePage") val  homePage: String = "https://academy.example/xapi/accounts/userid")
