/*
 * The stage a download is in: not started, running or finished.
 */
package ru.welsavia.sbervs.domain.downloads

enum class DownloadState {

    NOT_DOWNLOADED,
    IN_PROGRESS,
    DOWNLOADED
}
