// Stand-in for the app's backend: small valid placeholder files for media/<name>, made from the name's extension
// (a file stored under stubserver/media/ is served instead when present).
package ru.welsavia.sbervs.stubserver

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object MediaFiles {
    private val made = ConcurrentHashMap<String, ByteArray>()

    fun contentType(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "epub" -> "application/epub+zip"
        "mp3" -> "audio/mpeg"
        "mp4" -> "video/mp4"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }

    fun bytes(name: String): ByteArray? = made.getOrPut(name) {
        MediaFiles::class.java.getResourceAsStream("/stubserver/media/$name")?.use { return@getOrPut it.readBytes() }
        when (name.substringAfterLast('.').lowercase()) {
            "pdf" -> pdf(name)
            "epub" -> epub(name)
            "mp3" -> mp3()
            "mp4" -> mp4()
            "png" -> png(name.hashCode())
            else -> return null
        }
    }

    /** A PDF of two pages, each printing the file name and its page number. */
    private fun pdf(name: String): ByteArray {
        val text = name.filter { it.code in 32..126 && it !in "()\\" }
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 5 0 R /Resources << /Font << /F1 7 0 R >> >> >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Contents 6 0 R /Resources << /Font << /F1 7 0 R >> >> >>",
            stream("BT /F1 16 Tf 30 350 Td ($text - page 1) Tj ET"),
            stream("BT /F1 16 Tf 30 350 Td ($text - page 2) Tj ET"),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    private fun stream(content: String) = "<< /Length ${content.length} >>\nstream\n$content\nendstream"

    /** An EPUB 2 book of two chapters (mimetype stored first and uncompressed, as the format asks). */
    private fun epub(name: String): ByteArray {
        val title = name.substringBeforeLast('.')
        val buffer = ByteArrayOutputStream()
        ZipOutputStream(buffer).use { zip ->
            val mimetype = "application/epub+zip".toByteArray()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mimetype.size.toLong(); compressedSize = size
                crc = CRC32().apply { update(mimetype) }.value
            })
            zip.write(mimetype)
            val chapters = (1..2).map { "chapter$it.xhtml" to "Глава $it" }
            val files = mapOf(
                "META-INF/container.xml" to """<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
                "OEBPS/content.opf" to """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:language>ru</dc:language><dc:identifier id="id">urn:stub:$title</dc:identifier></metadata>
<manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>${chapters.joinToString("") { (file, _) -> """<item id="${file.substringBefore('.')}" href="$file" media-type="application/xhtml+xml"/>""" }}</manifest>
<spine toc="ncx">${chapters.joinToString("") { (file, _) -> """<itemref idref="${file.substringBefore('.')}"/>""" }}</spine></package>""",
                "OEBPS/toc.ncx" to """<?xml version="1.0" encoding="UTF-8"?>
<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><head><meta name="dtb:uid" content="urn:stub:$title"/></head>
<docTitle><text>$title</text></docTitle><navMap>${chapters.mapIndexed { i, (file, heading) -> """<navPoint id="p${i + 1}" playOrder="${i + 1}"><navLabel><text>$heading</text></navLabel><content src="$file"/></navPoint>""" }.joinToString("")}</navMap></ncx>"""
            ) + chapters.associate { (file, heading) ->
                "OEBPS/$file" to """<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>$heading</title></head><body><h1>$heading</h1><p>$title: текст главы.</p></body></html>"""
            }
            for ((path, content) in files) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(content.toByteArray(Charsets.UTF_8))
            }
        }
        return buffer.toByteArray()
    }

    /** About one second of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono; 417 bytes each). */
    private fun mp3(): ByteArray {
        val frame = ByteArray(417).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x90.toByte(); this[3] = 0xC0.toByte() }
        return ByteArray(frame.size * 40).also { out -> for (i in 0 until 40) frame.copyInto(out, i * frame.size) }
    }

    /** An MP4 file of 60 s without media: an ftyp box, a moov box holding the movie header, and a free box. */
    private fun mp4(): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(24); writeBytes("ftypisom"); writeInt(0x200); writeBytes("isommp41")
            // A movie header of 60 s (timescale 1000), inside its moov box.
            writeInt(40); writeBytes("moov")
            writeInt(32); writeBytes("mvhd"); writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(60_000); writeInt(0x10000)
            writeInt(1000); writeBytes("free"); write(ByteArray(992))
        }
        return out.toByteArray()
    }

    /** A 32x32 PNG filled with one colour picked from the name. */
    private fun png(seed: Int): ByteArray {
        val side = 32
        val row = ByteArray(1 + side * 3).also { for (x in 0 until side) { it[1 + x * 3] = (seed shr 16).toByte(); it[2 + x * 3] = (seed shr 8).toByte(); it[3 + x * 3] = seed.toByte() } }
        val raw = ByteArray(row.size * side).also { for (y in 0 until side) row.copyInto(it, y * row.size) }
        val deflater = Deflater().apply { setInput(raw); finish() }
        val compressed = ByteArrayOutputStream().also { val chunk = ByteArray(4096); while (!deflater.finished()) it.write(chunk, 0, deflater.deflate(chunk)) }
        deflater.end()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size); data.writeBytes(type); data.write(body)
            data.writeInt(CRC32().apply { update(type.toByteArray()); update(body) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(side); writeInt(side); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", compressed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
