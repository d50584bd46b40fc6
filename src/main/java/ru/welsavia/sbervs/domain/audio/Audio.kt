/*
 * An audio item that can be written to and rebuilt from a Parcel. The Parcel constructor reads the
 * fields in the same order that writeToParcel writes them: id, title, author, URL list, poster
 * URL. Changing one side without the other shifts every later field.
 */
package ru.welsavia.sbervs.domain.audio

import android.os.Parcel
import android.os.Parcelable

data class Audio(
    val id: Int,
    val title: String,
    val author: String?,
    val audioUrls: List<String>,
    val posterUrl: String?
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.createStringArrayList()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeStringList(audioUrls)

        parcel.writeString(posterUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Audio> {
        override fun createFromParcel(parcel: Parcel) = Audio(parcel)

        override fun newArray(size: Int) = arrayOfNulls<Audio>(size)
    }
}
