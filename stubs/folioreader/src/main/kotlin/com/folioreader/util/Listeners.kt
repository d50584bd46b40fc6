// Stand-in for FolioReader 0.5 (com.folioreader): only the members this app calls.
package com.folioreader.util

import com.folioreader.model.locators.ReadLocator

/** Told each reading position the reader reports. */
fun interface ReadLocatorListener {
    fun saveReadLocator(readLocator: ReadLocator)
}

/** Told when the reader is closed. */
fun interface OnClosedListener {
    fun onFolioReaderClosed()
}
