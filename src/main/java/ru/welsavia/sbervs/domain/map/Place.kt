/*
 * Four-string value whose Parcel writing and reading @Parcelize generates, so it can travel inside
 * Android Bundles or Intents.
 */
package ru.welsavia.sbervs.domain.map

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Place(
    val title: String, //название
    val subtitle: String, //подзаголовок
    val metro: String, // метро
    val address: String //адрес
) : Parcelable
