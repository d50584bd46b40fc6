// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.ByteArrayOutputStream

interface MediaSource

class TrackGroupArray

/** A playlist of sources, one window each, in the order they are added. */
class ConcatenatingMediaSource : MediaSource {
    internal val sources = ArrayList<MediaSource>()

    fun addMediaSource(mediaSource: MediaSource) {
        sources.add(mediaSource)
    }
}

/** A progressive media file at [uri], read through the data source the factory gives. */
class ExtractorMediaSource(
    val uri: Uri,
    private val dataSourceFactory: DataSource.Factory,
    private val extractorsFactory: ExtractorsFactory,
    eventHandler: Handler?,
    eventListener: EventListener?
) : MediaSource {

    interface EventListener {
        fun onLoadError(error: java.io.IOException) {}
    }

    /** Reads the whole file and returns its duration in milliseconds (blocking; call off the main thread). */
    internal fun load(): Long {
        val dataSource = dataSourceFactory.createDataSource()
        val bytes = ByteArrayOutputStream()
        try {
            dataSource.open(DataSpec(uri))
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = dataSource.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                bytes.write(buffer, 0, read)
            }
        } finally {
            dataSource.close()
        }
        return extractorsFactory.durationMs(bytes.toByteArray(), uri)
    }
}
