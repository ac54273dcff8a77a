/*
 * Decides from the head of a photo (the first bytes of the file, where the metadata lives)
 * whether it carries a GPS position. It reads JPEG, PNG, WebP and HEIC/HEIF heads in memory and
 * never reports the position itself.
 */
package com.seldador.core.analysis

/**
 * GPS location check for a photo's head.
 */
object ExifGps {

    enum class Verdict {
        /** Exif or XMP holds a latitude and a longitude. */
        HAS_LOCATION,
        /** The metadata was read and holds no position. */
        NO_LOCATION,
        /** Not a format this reads, or no metadata could be found where it was looked for. */
        UNSUPPORTED,
        /** A format this reads, but its structure is broken or cut off before the metadata. */
        UNREADABLE,
    }

    private class Corrupt : Exception()

    private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A)
    private val EXIF_HEADER = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)
    private const val MAX_IFD_ENTRIES = 1000

    fun inspect(head: ByteArray): Verdict = try {
        when {
            head.isEmpty() -> Verdict.UNREADABLE
            head.size >= 2 && head.u8(0) == 0xFF && head.u8(1) == 0xD8 -> jpeg(head)
            head.startsWith(0, PNG_SIGNATURE) -> png(head)
            head.ascii(0, 4) == "RIFF" && head.ascii(8, 4) == "WEBP" -> webp(head)
            head.ascii(4, 4) == "ftyp" && head.ascii(8, 4) in HEIF_BRANDS -> heif(head)
            else -> Verdict.UNSUPPORTED
        }
    } catch (_: Corrupt) {
        Verdict.UNREADABLE
    }

    private val HEIF_BRANDS = setOf("heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "msf1")

    /** Segments up to the start of the image data; an APP1 holds Exif or XMP. */
    private fun jpeg(b: ByteArray): Verdict {
        var p = 2
        var verdict = Verdict.NO_LOCATION
        while (true) {
            if (p + 4 > b.size || b.u8(p) != 0xFF) throw Corrupt()
            val marker = b.u8(p + 1)
            if (marker == 0xFF) { p++; continue }
            if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) { p += 2; continue }
            if (marker == 0xDA || marker == 0xD9) return verdict
            val length = b.u16be(p + 2)
            if (length < 2 || p + 2 + length > b.size) throw Corrupt()
            if (marker == 0xE1) {
                val from = p + 4
                val to = p + 2 + length
                verdict = when {
                    b.startsWith(from, EXIF_HEADER) -> tiff(b, from + EXIF_HEADER.size, to)
                    else -> xmp(b, from, to)
                }
                if (verdict == Verdict.HAS_LOCATION) return verdict
            }
            p += 2 + length
        }
    }

    /** Chunks before the first IDAT: eXIf holds Exif, an XMP text chunk may hold GPS. */
    private fun png(b: ByteArray): Verdict {
        var p = 8
        var verdict = Verdict.NO_LOCATION
        while (true) {
            if (p + 8 > b.size) throw Corrupt()
            val length = b.u32be(p)
            val type = b.ascii(p + 4, 4)
            if (type == "IDAT" || type == "IEND") return verdict
            if (length > b.size - p - 12) throw Corrupt()
            val from = p + 8
            val to = from + length.toInt()
            verdict = when (type) {
                "eXIf" -> tiff(b, if (b.startsWith(from, EXIF_HEADER)) from + EXIF_HEADER.size else from, to)
                "iTXt", "tEXt", "zTXt" -> xmp(b, from, to)
                else -> verdict
            }
            if (verdict == Verdict.HAS_LOCATION) return verdict
            p = to + 4
        }
    }

    /**
     * RIFF chunks. Only the extended format (VP8X) carries metadata, and its flags say whether
     * an EXIF or XMP chunk follows the image data.
     */
    private fun webp(b: ByteArray): Verdict {
        if (b.ascii(12, 4) != "VP8X") return Verdict.NO_LOCATION
        if (b.size < 21) throw Corrupt()
        if (b.u8(20) and 0x0C == 0) return Verdict.NO_LOCATION
        var p = 12
        var verdict = Verdict.NO_LOCATION
        while (p + 8 <= b.size) {
            val type = b.ascii(p, 4)
            val length = b.u32le(p + 4)
            if (length > b.size - p - 8) throw Corrupt()
            val from = p + 8
            val to = from + length.toInt()
            verdict = when (type) {
                "EXIF" -> tiff(b, if (b.startsWith(from, EXIF_HEADER)) from + EXIF_HEADER.size else from, to)
                "XMP " -> xmp(b, from, to)
                else -> verdict
            }
            if (verdict == Verdict.HAS_LOCATION) return verdict
            p = to + (length and 1L).toInt()
        }
        return verdict
    }

    /**
     * HEIF keeps Exif as an item in its media data. Rather than follow the item tables, this
     * looks for the "Exif\0\0" header followed by a TIFF header; without one it cannot decide.
     */
    private fun heif(b: ByteArray): Verdict {
        var p = b.indexOf(EXIF_HEADER, 12)
        while (p >= 0) {
            val t = p + EXIF_HEADER.size
            val order = b.ascii(t, 2)
            if (order == "II" || order == "MM") return tiff(b, t, b.size)
            p = b.indexOf(EXIF_HEADER, p + 1)
        }
        return Verdict.UNSUPPORTED
    }

    /** An XMP packet with an exif:GPSLatitude property; anything else holds no position. */
    private fun xmp(b: ByteArray, from: Int, to: Int): Verdict {
        val text = String(b, from, to - from, Charsets.ISO_8859_1)
        return if ("GPSLatitude" in text && "GPSLongitude" in text) Verdict.HAS_LOCATION else Verdict.NO_LOCATION
    }

    /**
     * A TIFF structure in [from, to): IFD0's tag 0x8825 points at the GPS IFD, which must hold a
     * latitude (0x0002) and a longitude (0x0004) that are not all zero. Offsets are from [from].
     */
    private fun tiff(b: ByteArray, from: Int, to: Int): Verdict {
        if (to - from < 8) throw Corrupt()
        val le = when (b.ascii(from, 2)) {
            "II" -> true
            "MM" -> false
            else -> throw Corrupt()
        }
        fun u16(o: Long): Int {
            if (o < 0 || from + o + 2 > to) throw Corrupt()
            val p = (from + o).toInt()
            return if (le) b.u8(p) or (b.u8(p + 1) shl 8) else b.u16be(p)
        }
        fun u32(o: Long): Long {
            if (o < 0 || from + o + 4 > to) throw Corrupt()
            val p = (from + o).toInt()
            return if (le) b.u32le(p) else b.u32be(p)
        }
        /** Value offsets of the entries of the IFD at [ifd], by tag. */
        fun entries(ifd: Long): Map<Int, Long> {
            val count = u16(ifd)
            if (count > MAX_IFD_ENTRIES) throw Corrupt()
            return (0 until count).associate { i -> val e = ifd + 2 + 12L * i; u16(e) to e + 8 }
        }
        if (u16(2) != 42) throw Corrupt()
        val gpsPointer = entries(u32(4))[0x8825] ?: return Verdict.NO_LOCATION
        val gps = entries(u32(gpsPointer))
        // GPSLatitude and GPSLongitude are three RATIONALs each, stored at the entry's offset.
        val coordinates = listOf(0x0002, 0x0004).map { tag -> gps[tag] ?: return Verdict.NO_LOCATION }
        val allZero = coordinates.all { entry -> val at = u32(entry); (0 until 3).all { u32(at + 8L * it) == 0L } }
        return if (allZero) Verdict.NO_LOCATION else Verdict.HAS_LOCATION
    }

    private fun ByteArray.u8(p: Int): Int = if (p in indices) this[p].toInt() and 0xFF else throw Corrupt()
    private fun ByteArray.u16be(p: Int): Int = (u8(p) shl 8) or u8(p + 1)
    private fun ByteArray.u32be(p: Int): Long = (u16be(p).toLong() shl 16) or u16be(p + 2).toLong()
    private fun ByteArray.u32le(p: Int): Long = (u8(p).toLong()) or (u8(p + 1).toLong() shl 8) or (u8(p + 2).toLong() shl 16) or (u8(p + 3).toLong() shl 24)
    private fun ByteArray.ascii(p: Int, n: Int): String = if (p >= 0 && p + n <= size) String(this, p, n, Charsets.ISO_8859_1) else ""
    private fun ByteArray.startsWith(p: Int, prefix: ByteArray): Boolean =
        p + prefix.size <= size && prefix.indices.all { this[p + it] == prefix[it] }
    private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int =
        (from..size - needle.size).firstOrNull { startsWith(it, needle) } ?: -1
}
