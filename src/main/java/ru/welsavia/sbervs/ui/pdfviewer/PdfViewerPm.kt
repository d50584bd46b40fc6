package ru.welsavia.sbervs.ui.pdfviewer

import android.net.Uri
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.extension.toUrl
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.ui.common.LoaderScreenPm

const val PDF_VIEWER_SCREEN_PATH_PARAM = "pdf_viewer_screen_path"
const val PDF_VIEWER_SCREEN_TITLE_PARAM = "pdf_viewer_screen_title"

class PdfViewerPm(
    pathParam: String, titleParam: String,
    private val feedbackGateway: FeedbackGateway
) : LoaderScreenPm() {

    val url: PresentationModel.State<Uri> = State(pathParam.toUrl())
    val title = State(titleParam)
    val pdfInitialized = Action<Unit>()
    val pdfError = Action<Throwable>()

    override fun onCreate() {
        super.onCreate()

        // Show the loader immediately; it stays visible until the PDF reports its first render or
        // an error.
        loadingVisibility.consumer.accept(true)

        // Each render signal maps to false, which hides the loader.
        pdfInitialized.observable
            .map { false }
            .subscribe(loadingVisibility.consumer)
            .untilDestroy()

        // A document that fails to load shows the error in place of the loader.
        pdfError.observable
            .subscribe {
                loadingVisibility.consumer.accept(false)
                handleError(it)
            }
            .untilDestroy()

        // Every back action bumps the feedback counter.
        backAction.observable
            .subscribe { feedbackGateway.increaseCounter() }
            .untilDestroy()
    }

}
