/*
 * Contract between the downloads screen and its presentation model: Commands carry output to the
 * view, and Actions carry user input back.
 */
package ru.welsavia.sbervs.ui.downloads.pm

import me.dmdev.rxpm.PresentationModel

import ru.welsavia.sbervs.domain.downloads.MaterialSourceDownload

interface DownloadingPm {

    val showDownloadManager: PresentationModel.Command<Set<MaterialSourceDownload>>

    val cancelClicked: PresentationModel.Action<MaterialSourceDownload>

    val materialSourceClicked: PresentationModel.Action<MaterialSourceDownload>

    val downloadButtonClicks: PresentationModel.Action<Unit>

    val downloadChanged: PresentationModel.Command<Int>

    val downloadsNotFound: PresentationModel.Command<Unit>

    /**
     * Nullable, so an error can be signalled without a Throwable.
     */
    val downloadError: PresentationModel.Command<Throwable?>

}
