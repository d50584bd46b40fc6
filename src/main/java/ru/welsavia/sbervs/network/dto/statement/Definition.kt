/*
 * Pairs a localised Name with a type string. The nested Type enum lists candidate values, but type
 * itself stays a plain String.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class Definition(@Json(name = "name") val name: Name,
                 @Json(name = "type") val type: String) {
    enum class Type(val value: String) {
        BOOK("http://adlnet.gov/expapi/activities/course"),
        VIDEO("http://adlnet.gov/expapi/activities/cource"),
        AUDIO("http://adlnet.gov/expapi/activities/cour\u0441e");

        /**
         * Yields the lower-cased constant name, so BOOK gives book rather than its value.
         */
        override fun toString(): String {
            return name.toLowerCase()
        }
    }
}
