/*
 * Holds a verb's id and display text as sent in a statement. KnownVerb lists fixed verb IRIs, so
 * callers can build a Verb from a named constant rather than a raw string.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

import java.util.Locale

class Verb(
    @Json(name = "id") val id: String,
    @Json(name = "display") val display: Display
) {
    /**
     * Each constant's id is the IRI that goes into Verb.id, while the constant name serves as
     * readable text.
     */
    enum class KnownVerb(val id: String) {
        LAUNCHED("http://adlnet.gov/expapi/verbs/launched"),
        INITIALIZED("http://adlnet.gov/expapi/verbs/initialized"),
        PLAYED("https://w3id.org/xapi/video/verbs/played"),
        PAUSED("https://w3id.org/xapi/video/verbs/paused"),
        SEEKED("https://w3id.org/xapi/video/verbs/seeked"),
        PASSED("http://adlnet.gov/expapi/verbs/passed"),
        COMPLETED("http://adlnet.gov/expapi/verbs/completed"),
        ABANDONED("https://w3id.org/xapi/adl/verbs/abandoned"),
        TERMINATED("http://adlnet.gov/expapi/verbs/terminated");

        /**
         * For example, PLAYED gives "played", though the default locale can change casing in some
         * languages.
         */
        override fun toString() = name.lowercase(Locale.getDefault())
    }
}
