/*
 * Holds one display string, serialised under the en-US language key.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class Display(@Json(name = "en-US") val enUS: String)
