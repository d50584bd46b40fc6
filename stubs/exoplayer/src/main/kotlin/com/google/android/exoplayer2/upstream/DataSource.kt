// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

/** What to read. */
class DataSpec(val uri: Uri)

/** Reads bytes of one [DataSpec] at a time: open, read until [C.RESULT_END_OF_INPUT], close. */
interface DataSource {
    val uri: Uri?
    fun addTransferListener(listener: TransferListener?)
    fun open(dataSpec: DataSpec): Long
    fun read(buffer: ByteArray, offset: Int, readLength: Int): Int
    fun close()

    interface Factory {
        fun createDataSource(): DataSource
    }
}

/** Told about the transfers of the sources it is added to. */
interface TransferListener {
    /**
     * ExoPlayer's TransferListener also has onTransferInitializing, which this interface lacks.
     */
    fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int)
    fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
}

/** Estimates the bandwidth from the transfers it is told about. */
class DefaultBandwidthMeter : TransferListener {
    private var bytes = 0L
    private var startedAt = 0L
    var bitrateEstimate = 0L
        private set

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (isNetwork) { bytes = 0; startedAt = android.os.SystemClock.elapsedRealtime() }
    }

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) bytes += bytesTransferred
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        val ms = android.os.SystemClock.elapsedRealtime() - startedAt
        // Each network transfer replaces the estimate with its own rate, and the estimate is 0
        // until one ends. The library's meter combines transfers with a sliding percentile and
        // starts from an initial estimate.
        if (isNetwork && ms > 0) bitrateEstimate = bytes * 8000 / ms
    }
}

/** A source that reads one stream opened by [openStream] and reports to its transfer listeners. */
abstract class BaseDataSource(private val isNetwork: Boolean) : DataSource {
    private val listeners = CopyOnWriteArrayList<TransferListener>()
    private var stream: InputStream? = null
    private var dataSpec: DataSpec? = null
    override var uri: Uri? = null

    override fun addTransferListener(listener: TransferListener?) {
        if (listener != null) listeners.add(listener)
    }

    /** Opens the stream and tells its length, or -1 when unknown. */
    protected abstract fun openStream(dataSpec: DataSpec): Pair<InputStream, Long>

    override fun open(dataSpec: DataSpec): Long {
        val (opened, length) = openStream(dataSpec)
        stream = opened
        uri = dataSpec.uri
        this.dataSpec = dataSpec
        listeners.forEach { it.onTransferStart(this, dataSpec, isNetwork) }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        val read = readStream(stream ?: throw IOException("Not opened"), buffer, offset, readLength)
        if (read < 0) return C.RESULT_END_OF_INPUT
        listeners.forEach { it.onBytesTransferred(this, dataSpec!!, isNetwork, read) }
        return read
    }

    protected open fun readStream(stream: InputStream, buffer: ByteArray, offset: Int, readLength: Int) =
        stream.read(buffer, offset, readLength)

    override fun close() {
        try {
            stream?.close()
        } finally {
            stream = null
            dataSpec?.let { spec -> listeners.forEach { it.onTransferEnd(this, spec, isNetwork) } }
            dataSpec = null
        }
    }
}

/** Reads local files and content URIs itself and hands every other URI (http, https) to [baseDataSource]. */
class DefaultDataSource(context: Context, private val baseDataSource: DataSource) : BaseDataSource(false) {
    private val context = context.applicationContext ?: context
    private var network: DataSource? = null

    override fun open(dataSpec: DataSpec): Long {
        val scheme = dataSpec.uri.scheme
        // Only file, content and scheme-less URIs are read locally here. Asset, raw-resource and
        // data URIs, which the library's DefaultDataSource reads itself, are handed to
        // baseDataSource.
        if (scheme == null || scheme == "file" || scheme == "content") return super.open(dataSpec)
        network = baseDataSource
        uri = dataSpec.uri
        return baseDataSource.open(dataSpec)
    }

    override fun openStream(dataSpec: DataSpec): Pair<InputStream, Long> = if (dataSpec.uri.scheme == "content") {
        (context.contentResolver.openInputStream(dataSpec.uri) ?: throw IOException("Cannot open ${dataSpec.uri}")) to -1L
    } else {
        val file = java.io.File(dataSpec.uri.path ?: throw IOException("No path in ${dataSpec.uri}"))
        java.io.FileInputStream(file) to file.length()
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
        network?.read(buffer, offset, readLength) ?: super.read(buffer, offset, readLength)

    override fun close() {
        val delegate = network
        network = null
        if (delegate != null) delegate.close() else super.close()
    }
}
