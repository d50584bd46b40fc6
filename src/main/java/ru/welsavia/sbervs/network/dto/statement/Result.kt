/*
 * Wraps the result extensions, which are required, under the extensions key.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class Result(@Json(name = "extensions") val extensions: ResultExtensions)
