// Stand-in for FolioReader 0.5 (com.folioreader): only the members this app calls.
package com.folioreader.model.locators

import org.json.JSONException
import org.json.JSONObject

/** A reading position: the book, the chapter file (href) and when it was taken. */
class ReadLocator(val bookId: String, val href: String, val created: Long) {

    fun toJson(): String? = try {
        JSONObject().put("bookId", bookId).put("href", href).put("created", created).toString()
    } catch (e: JSONException) {
        null
    }

    companion object {
        /** The locator in [json], or null when it is not one. */
        @JvmStatic
        fun fromJson(json: String?): ReadLocator? = try {
            json?.let { JSONObject(it) }?.let { ReadLocator(it.getString("bookId"), it.getString("href"), it.optLong("created")) }
        } catch (e: JSONException) {
            null
        }
    }
}
