// Stand-in for FolioReader 0.5 (com.folioreader): only the members this app calls.
package com.folioreader

import android.util.Log
import com.folioreader.model.locators.ReadLocator
import com.folioreader.util.OnClosedListener
import com.folioreader.util.ReadLocatorListener
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Opens EPUB files without showing them: [openBook] reads the book's container and spine, reports
 * the position it opens at to the [ReadLocatorListener] (the saved locator when it names a chapter of
 * this book, else the first chapter) and then reports the reader closed.
 */
class FolioReader private constructor() {
    private var config = Config()
    private var readLocator: ReadLocator? = null
    private var readLocatorListener: ReadLocatorListener? = null
    private var onClosedListener: OnClosedListener? = null

    fun setConfig(config: Config, overrideConfig: Boolean) = apply { if (overrideConfig) this.config = config }

    fun setReadLocator(readLocator: ReadLocator?) = apply { this.readLocator = readLocator }

    fun setReadLocatorListener(listener: ReadLocatorListener?) = apply { readLocatorListener = listener }

    fun setOnClosedListener(listener: OnClosedListener?) = apply { onClosedListener = listener }

    fun openBook(assetOrSdcardPath: String, bookId: String): FolioReader {
        try {
            val chapters = readSpine(File(assetOrSdcardPath))
            val saved = readLocator?.takeIf { it.bookId == bookId && it.href in chapters }
            val href = saved?.href ?: chapters.firstOrNull() ?: throw IOException("No chapters in $assetOrSdcardPath")
            Log.i(TAG, "Opened book $bookId (${chapters.size} chapters) at $href with $config")
            readLocatorListener?.saveReadLocator(ReadLocator(bookId, href, System.currentTimeMillis()))
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open book $assetOrSdcardPath", e)
        }
        readLocator = null
        onClosedListener?.onFolioReaderClosed()
        return this
    }

    /** Paths (inside the zip) of the spine's chapter files, in reading order. */
    private fun readSpine(file: File): List<String> = ZipFile(file).use { zip ->
        fun text(path: String) = zip.getEntry(path)?.let { zip.getInputStream(it).reader().readText() }
            ?: throw IOException("$path missing in $file")
        fun attr(tag: String, name: String) = Regex("\\b$name\\s*=\\s*[\"']([^\"']*)[\"']").find(tag)?.groupValues?.get(1)

        val opfPath = attr(text("META-INF/container.xml"), "full-path") ?: throw IOException("No rootfile in $file")
        val opf = text(opfPath)
        val base = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) it else "$it/" }
        val manifest = Regex("<item\\b[^>]*>").findAll(opf)
            .mapNotNull { item -> attr(item.value, "id")?.let { id -> attr(item.value, "href")?.let { id to base + it } } }
            .toMap()
        Regex("<itemref\\b[^>]*>").findAll(opf)
            .mapNotNull { attr(it.value, "idref")?.let(manifest::get) }
            .filter { zip.getEntry(it) != null }
            .toList()
    }

    companion object {
        private const val TAG = "FolioReader"
        private val instance by lazy { FolioReader() }

        @JvmStatic
        fun get(): FolioReader = instance
    }
}
