package ru.welsavia.sbervs.database.downloads

import androidx.room.Embedded
import androidx.room.Relation
import ru.welsavia.sbervs.domain.downloads.DownloadState
import ru.welsavia.sbervs.domain.material.MaterialSourceType

class DownloadWithTasks {
    /**
     * These placeholder values only satisfy the constructor. Room overwrites them from the row and
     * fills tasks by matching their download_id to sId.
     */
    @Embedded
    var savedMaterial = Download(
        null,
        -1,
        -1,
        MaterialSourceType.BOOK,
        DownloadState.NOT_DOWNLOADED,
        0L,
        ""
    )

    @Relation(parentColumn = "sId", entityColumn = "download_id")
    var tasks: List<DownloadTask> = emptyList()
}
