/*
 * Parcelable program record, so it can be put in a Bundle; image, rating and rating count may be
 * null.
 */
package ru.welsavia.sbervs.domain.program

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Program(
    val id: Int,
    val title: String,
    val image: String?,
    val status: ProgramStatus,
    val rating: Float?,
    val ratingCount: Long?,
    val contentLink: String
) : Parcelable
