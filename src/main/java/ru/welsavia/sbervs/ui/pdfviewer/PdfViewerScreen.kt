/*
 * Hosts a PDF document in a screen: the path and title travel in the Bundle, are copied into Koin
 * properties, and only then is PdfViewerPm resolved from the Koin context. On binding, the title
 * fills the toolbar and the url loads into the PDFView, whose render and error callbacks feed the
 * model's actions.
 */
package ru.welsavia.sbervs.ui.pdfviewer

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.github.barteksc.pdfviewer.PDFView
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.ui.common.LoaderScreen

class PdfViewerScreen(args: Bundle) : LoaderScreen<PdfViewerPm>(args) {

    companion object {
        private const val ARG_PATH = "arg_path"
        private const val ARG_TITLE = "arg_title"

        /**
         * Arguments must come through here, because providePresentationModel reads both keys with
         * !! and throws if either is missing.
         */
        fun newInstance(path: String, title: String): PdfViewerScreen {
            return PdfViewerScreen(
                Bundle().apply {
                    putString(ARG_PATH, path)
                    putString(ARG_TITLE, title)
                }
            )
        }
    }

    override val screenLayout = R.layout.screen_pdf_viewer

    override fun providePresentationModel(): PdfViewerPm {
        return StandAloneContext.koinContext
            .also {
                // Both properties are set before get() so the Koin definition can read them while
                // building the model.
                it.setProperty(PDF_VIEWER_SCREEN_PATH_PARAM, args.getString(ARG_PATH)!!)
                it.setProperty(PDF_VIEWER_SCREEN_TITLE_PARAM, args.getString(ARG_TITLE)!!)
            }
            .get()
    }

    override fun onInitView(view: View, savedViewState: Bundle?) {
        super.onInitView(view, savedViewState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            // Back clicks go to backAction, which the model also observes.
            setNavigationOnClickListener { passTo(presentationModel.backAction.consumer) }
        }
    }

    override fun onBindPresentationModel(view: View, pm: PdfViewerPm) {
        super.onBindPresentationModel(view, pm)

        pm.title.observable bindTo { view.findViewById<Toolbar>(R.id.toolbar).title = it }

        // Every emitted Uri reloads the view, and a first render or an error forwards to
        // pdfInitialized or pdfError.
        pm.url.observable bindTo {
            view.findViewById<PDFView>(R.id.pdfView)
                .fromUri(it)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .onRender { _, _, _ -> Unit passTo pm.pdfInitialized.consumer }
                .onError { throwable -> throwable passTo pm.pdfError.consumer }
                .load()
        }
    }

}
