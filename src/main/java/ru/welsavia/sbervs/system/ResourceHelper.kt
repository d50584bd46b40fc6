package ru.welsavia.sbervs.system

import android.content.Context

import androidx.annotation.ArrayRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes

/**
 * Wraps Context resource lookups so callers can fetch strings, formatted strings, dimensions and
 * string arrays without holding a Context.
 */
class ResourceHelper(private val context: Context) {

    fun getString(@StringRes stringRes: Int): String = context.getString(stringRes)

    fun getString(@StringRes stringRes: Int, vararg formatArgs: Any?): String =
        context.getString(stringRes, *formatArgs)

    /**
     * getDimension returns the value in pixels for the current display metrics, as a Float.
     */
    fun getDimen(@DimenRes dimenRes: Int): Float = context.resources.getDimension(dimenRes)

    /**
     * Copies the string array into a List.
     */
    fun getStringsList(@ArrayRes arrayRes: Int) = context.resources.getStringArray(arrayRes).toList()

}
