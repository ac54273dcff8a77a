package com.seldador.core.analysis

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals

class ExifGpsTest {
    /**
     * A big-endian TIFF: IFD0 at 8 with, when [gpsAt] is set, one entry pointing at the GPS IFD;
     * the GPS IFD at 26 holds latitude and longitude, three rationals each, at 56 and 80.
     */
    private fun tiff(gpsAt: Int?): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeBytes("MM"); writeShort(42); writeInt(8)
            if (gpsAt == null) { writeShort(0); writeInt(0); return bytes.toByteArray() }
            writeShort(1); writeShort(0x8825); writeShort(4); writeInt(1); writeInt(gpsAt); writeInt(0)
            writeShort(2)
            writeShort(2); writeShort(5); writeInt(3); writeInt(56)
            writeShort(4); writeShort(5); writeInt(3); writeInt(80)
            writeInt(0)
            repeat(2) { listOf(48, 51, 0).forEach { writeInt(it); writeInt(1) } }
        }
        return bytes.toByteArray()
    }

    /** A JPEG head: SOI, an APP1 Exif segment holding [tiff], then start of scan. */
    private fun jpeg(tiff: ByteArray, declaredExtra: Int = 0): ByteArray {
        val payload = "Exif\u0000\u0000".toByteArray() + tiff
        val length = payload.size + 2 + declaredExtra
        return byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) +
            payload + byteArrayOf(0xFF.toByte(), 0xDA.toByte(), 0, 2)
    }

    @Test
    fun `a JPEG with GPS coordinates has a location and one without has none`() {
        assertEquals(ExifGps.Verdict.HAS_LOCATION, ExifGps.inspect(jpeg(tiff(gpsAt = 26))))
        assertEquals(ExifGps.Verdict.NO_LOCATION, ExifGps.inspect(jpeg(tiff(gpsAt = null))))
    }

    @Test
    fun `a broken or cut-off head is unreadable and an unknown one unsupported`() {
        assertEquals(ExifGps.Verdict.UNREADABLE, ExifGps.inspect(ByteArray(0)))
        // The APP1 segment claims more bytes than the head holds.
        assertEquals(ExifGps.Verdict.UNREADABLE, ExifGps.inspect(jpeg(tiff(gpsAt = 26), declaredExtra = 4096)))
        // The GPS pointer leads past the end of the Exif data.
        assertEquals(ExifGps.Verdict.UNREADABLE, ExifGps.inspect(jpeg(tiff(gpsAt = 60_000))))
        assertEquals(ExifGps.Verdict.UNSUPPORTED, ExifGps.inspect("GIF89a....".toByteArray()))
    }
}
