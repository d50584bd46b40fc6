/*
 * Holds the download status of one source type of a material, with its tasks, size and error, and
 * converts it to and from an Android Parcel. Its id comes from the first task, so an empty task
 * set makes it throw. writeToParcel and CREATOR must handle the fields in the same order.
 */
package ru.welsavia.sbervs.domain.downloads

import android.os.Parcel
import android.os.Parcelable
import ru.welsavia.sbervs.domain.material.MaterialSourceType

data class MaterialSourceDownload(
    val materialId: Int,
    val sourceType: MaterialSourceType,
    var downloadState: DownloadState,
    var totalBytes: Long = UNDEFINED_SIZE,
    var tasks: MutableSet<DownloadTask>, // It is implied that there should be at least one element
    var error: Throwable? = null
) : Parcelable {

    val id: Int
        get() = try {
            tasks.first().id
        } catch (e: NoSuchElementException) {
            throw IllegalStateException("Can't get identifier for an object with empty tasks.")
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(materialId)
        parcel.writeString(sourceType.name)
        parcel.writeString(downloadState.name)
        parcel.writeLong(totalBytes)
        // The task count is written first so the reader knows how many tasks follow.
        parcel.writeInt(tasks.size)
        tasks.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeSerializable(error)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * Default totalBytes value when no size is known.
         */
        const val UNDEFINED_SIZE = -1L

        @JvmField
        val CREATOR = object : Parcelable.Creator<MaterialSourceDownload> {
            override fun createFromParcel(parcel: Parcel): MaterialSourceDownload {
                return MaterialSourceDownload(
                    parcel.readInt(),
                    MaterialSourceType.valueOf(parcel.readString()!!),
                    DownloadState.valueOf(parcel.readString()!!),
                    parcel.readLong(),
                    LinkedHashSet<DownloadTask>().apply {
                        repeat(parcel.readInt()) {
                            add(DownloadTask.CREATOR.createFromParcel(parcel))
                        }
                    },
                    parcel.readSerializable() as Throwable?
                )
            }

            override fun newArray(size: Int): Array<MaterialSourceDownload?> {
                return arrayOfNulls(size)
            }
        }
    }

}
