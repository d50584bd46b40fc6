/*
 * Describes one file download: source URL, target path and a mutable count of bytes received so
 * far. It can be passed through a Parcel. Equality and hashing use id alone, so tasks with the
 * same id but different url, path or progress are equal.
 */
package ru.welsavia.sbervs.domain.downloads

import android.os.Parcel
import android.os.Parcelable

class DownloadTask(
    val id: Int,
    val url: String,
    val path: String,
    var downloadedBytes: Long = 0L
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(url)
        parcel.writeString(path)
        // The write order id, url, path, bytes must match the read order in the Parcel
        // constructor.
        parcel.writeLong(downloadedBytes)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadTask

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id
    }

    companion object CREATOR : Parcelable.Creator<DownloadTask> {
        override fun createFromParcel(parcel: Parcel) = DownloadTask(parcel)

        override fun newArray(size: Int): Array<DownloadTask?> = arrayOfNulls(size)
    }
}
