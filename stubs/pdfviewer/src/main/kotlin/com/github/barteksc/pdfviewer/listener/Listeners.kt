// Stand-in for AndroidPdfViewer 2.x (com.github.barteksc.pdfviewer): only the members this app calls.
package com.github.barteksc.pdfviewer.listener

/** Told once the document is loaded: its page count and the first page's size (in PDF points). */
fun interface OnRenderListener {
    fun onInitiallyRendered(nbPages: Int, pageWidth: Float, pageHeight: Float)
}

/** Told when the document cannot be loaded. */
fun interface OnErrorListener {
    fun onError(t: Throwable)
}
