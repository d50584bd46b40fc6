// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2.extractor

import android.net.Uri
import java.io.IOException

/** Recognises a media file's container and tells its duration (this stand-in decodes nothing). */
interface ExtractorsFactory {
    /**
     * This returns a duration directly. The library's ExtractorsFactory instead creates extractors
     * through createExtractors.
     */
    fun durationMs(data: ByteArray, uri: Uri): Long
}

/** Knows MP4 (mvhd box), MP3 (MPEG audio layer III frames, Xing/Info header) and WAV. */
class DefaultExtractorsFactory : ExtractorsFactory {

    /**
     * Other containers end in this IOException here. The library's factory also has extractors for
     * formats such as Matroska, Ogg, FLV, ADTS and MPEG-TS.
     */
    override fun durationMs(data: ByteArray, uri: Uri): Long =
        mp4(data) ?: wav(data) ?: mp3(data)
        ?: throw IOException("None of the available extractors could read the stream: $uri")

    private fun u8(data: ByteArray, i: Int) = data[i].toInt() and 0xFF
    private fun be(data: ByteArray, i: Int, n: Int) = (0 until n).fold(0L) { acc, k -> (acc shl 8) or u8(data, i + k).toLong() }
    private fun le(data: ByteArray, i: Int) = (3 downTo 0).fold(0L) { acc, k -> (acc shl 8) or u8(data, i + k).toLong() }
    private fun tag(data: ByteArray, i: Int, tag: String) =
        i >= 0 && i + tag.length <= data.size && tag.indices.all { data[i + it] == tag[it].code.toByte() }

    private fun mp4(data: ByteArray): Long? {
        if (!tag(data, 4, "ftyp") && !tag(data, 4, "moov")) return null
        val i = (0..data.size - 32).firstOrNull { tag(data, it, "mvhd") } ?: return null
        val v1 = u8(data, i + 4) == 1
        val timescale = be(data, i + if (v1) 24 else 16, 4)
        val duration = be(data, i + if (v1) 28 else 20, if (v1) 8 else 4)
        return if (timescale > 0 && duration > 0) duration * 1000 / timescale else null
    }

    private fun wav(data: ByteArray): Long? {
        if (!tag(data, 0, "RIFF") || !tag(data, 8, "WAVE") || data.size < 44) return null
        val byteRate = le(data, 28)
        return if (byteRate > 0) (data.size - 44) * 1000L / byteRate else null
    }

    private fun mp3(data: ByteArray): Long? {
        var pos = 0
        if (tag(data, 0, "ID3") && data.size >= 10) {
            pos = 10 + (6..9).fold(0) { acc, k -> (acc shl 7) or (u8(data, k) and 0x7F) } + if (u8(data, 5) and 0x10 != 0) 10 else 0
        }
        while (pos + 4 <= data.size) {
            val b1 = u8(data, pos + 1)
            val b2 = u8(data, pos + 2)
            val version = (b1 shr 3) and 3
            if (u8(data, pos) == 0xFF && b1 and 0xE0 == 0xE0 && version != 1 && (b1 shr 1) and 3 == 1 &&
                (b2 shr 4) in 1..14 && (b2 shr 2) and 3 != 3
            ) break
            pos++
        }
        if (pos + 4 > data.size) return null
        val mpeg1 = (u8(data, pos + 1) shr 3) and 3 == 3
        val b2 = u8(data, pos + 2)
        val kbps = (if (mpeg1) MPEG1_L3 else MPEG2_L3)[(b2 shr 4) - 1]
        val sampleRate = intArrayOf(44100, 48000, 32000)[(b2 shr 2) and 3] /
            (if (mpeg1) 1 else if ((u8(data, pos + 1) shr 3) and 3 == 2) 2 else 4)
        val mono = u8(data, pos + 3) shr 6 == 3
        val xing = pos + 4 + if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
        if ((tag(data, xing, "Xing") || tag(data, xing, "Info")) && xing + 12 <= data.size && be(data, xing + 4, 4) and 1L != 0L) {
            return be(data, xing + 8, 4) * (if (mpeg1) 1152 else 576) * 1000 / sampleRate
        }
        return (data.size - pos) * 8L / kbps
    }

    private companion object {
        val MPEG1_L3 = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        val MPEG2_L3 = intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
