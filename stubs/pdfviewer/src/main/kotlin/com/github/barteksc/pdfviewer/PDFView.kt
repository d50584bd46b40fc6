// Stand-in for AndroidPdfViewer 2.x (com.github.barteksc.pdfviewer): only the members this app calls.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import java.io.File
import java.io.IOException

/**
 * Loads a PDF file and reports its page count; it draws no pages, only a line telling how many
 * there are. Pages are counted from the file itself (page objects, else the page tree's /Count).
 */
class PDFView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val info = TextView(context).apply { gravity = Gravity.CENTER; setTextColor(Color.DKGRAY) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadGeneration = 0

    var pageCount = 0
        private set

    init {
        addView(info, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun fromUri(uri: Uri) = Configurator(uri)

    inner class Configurator internal constructor(private val uri: Uri) {
        private var onRender: OnRenderListener? = null
        private var onError: OnErrorListener? = null
        // The swipe, horizontal and doubletap settings are stored here but never read in this
        // stub. In AndroidPdfViewer they turn on swiping between pages, horizontal scrolling and
        // double-tap zoom.
        private var swipe = true
        private var horizontal = false
        private var doubletap = true

        fun enableSwipe(enableSwipe: Boolean) = apply { swipe = enableSwipe }
        fun swipeHorizontal(swipeHorizontal: Boolean) = apply { horizontal = swipeHorizontal }
        fun enableDoubletap(enableDoubletap: Boolean) = apply { doubletap = enableDoubletap }
        fun onRender(onRenderListener: OnRenderListener) = apply { onRender = onRenderListener }
        fun onError(onErrorListener: OnErrorListener) = apply { onError = onErrorListener }

        /** Reads the document on a worker thread and reports on the main thread. */
        fun load() {
            val generation = ++loadGeneration
            val render = onRender
            val error = onError
            Thread({
                val result: Any = try {
                    parse(read(uri))
                } catch (e: Exception) {
                    e
                }
                mainHandler.post {
                    if (generation != loadGeneration) return@post
                    if (result is Exception) {
                        error?.onError(result)
                    } else {
                        val (pages, size) = result as Pair<*, *>
                        pageCount = pages as Int
                        info.text = "PDF: $pageCount"
                        val (width, height) = size as Pair<*, *>
                        render?.onInitiallyRendered(pageCount, width as Float, height as Float)
                    }
                }
            }, "PDFView:Loader").start()
        }
    }

    private fun read(uri: Uri): ByteArray = when (uri.scheme) {
        null, "file" -> File(uri.path ?: throw IOException("No path in $uri")).readBytes()
        else -> context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot open $uri")
    }

    /** Page count and first page size (MediaBox width, height). */
    private fun parse(data: ByteArray): Pair<Int, Pair<Float, Float>> {
        val text = String(data, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("File not in PDF format or corrupted")
        val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count().takeIf { it > 0 }
            ?: Regex("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b").findAll(text)
                .maxOfOrNull { m -> m.groupValues.drop(1).first { it.isNotEmpty() }.toInt() }
            ?: 0
        if (pages == 0) throw IOException("No pages found in PDF")
        val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").find(text)
            ?.groupValues?.drop(1)?.map { it.toFloat() }
        return pages to if (box != null) (box[2] - box[0]) to (box[3] - box[1]) else 0f to 0f
    }
}
