/*
 * Models one xAPI-style statement that Moshi serializes with fixed JSON key names, where only
 * context may be null. The companion builds the timestamp string from a Date.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Statement(
    @Json(name = "actor") val actor: Actor,
    @Json(name = "verb") val verb: Verb,
    @Json(name = "context") val context: Context?,
    @Json(name = "object") val `object`: Object,
    @Json(name = "authority") val authority: Authority,
    @Json(name = "result") val result: Result,
    @Json(name = "timestamp") val timestamp: String,
    @Json(name = "id") var id: String,
    @Json(name = "version") val version: String = "1.0.0"
) {
    companion object {
        /**
         * One formatter is shared by every call, and SimpleDateFormat is not thread-safe, so
         * concurrent callers can corrupt each other's output.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

        // Turns the "+0300" zone offset into "+03:00"
        fun getStatementTimestamp(date: Date): String {
            val timestamp = dateFormat.format(date)
            // Z always yields a sign and four digits, so inserting at length minus 2 splits hours
            // from minutes.
            return StringBuilder(timestamp)
                .insert(timestamp.length - 2, ":")
                .toString()
        }
    }
}
