/*
 * Converts DownloadState to a stored integer and back for Room through two maps, where the reverse
 * map is built from the forward one so both always agree. Room needs an instance of this class,
 * since @ProvidedTypeConverter means it must be supplied to the database builder.
 */
package ru.welsavia.sbervs.database.downloads

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import ru.welsavia.sbervs.domain.downloads.DownloadState

@ProvidedTypeConverter
class DownloadStateTypeConverter {
    private val downloadStateToInt = hashMapOf(
        DownloadState.NOT_DOWNLOADED to STATE_NOT_DOWNLOADED,
        DownloadState.IN_PROGRESS to STATE_IN_PROGRESS,
        DownloadState.DOWNLOADED to STATE_DOWNLOADED,
    )

    private val intToDownloadState = downloadStateToInt.entries.associateBy({ it.value }, { it.key })

    @TypeConverter
    fun fromDownloadState(state: DownloadState): Int {
        return downloadStateToInt[state]
            ?: throw IllegalStateException("DownloadState is not supported by converter")
    }

    @TypeConverter
    fun toDownloadState(state: Int): DownloadState {
        // Any integer outside 1 to 3, such as 0 read from a row, throws instead of yielding a
        // state.
        return intToDownloadState[state]
            ?: throw IllegalStateException("DownloadState is not supported by converter")
    }

    /**
     * The queries in DownloadsDao compare download_state with 3, so they rely on STATE_DOWNLOADED
     * keeping that value.
     */
    companion object {
        private const val STATE_NOT_DOWNLOADED = 1
        private const val STATE_IN_PROGRESS = 2
        private const val STATE_DOWNLOADED = 3
    }
}
