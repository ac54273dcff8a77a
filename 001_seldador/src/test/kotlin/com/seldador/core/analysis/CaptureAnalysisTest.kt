/*
 * Feeds a CSV shaped like a packet-dissection export through CaptureAnalysis. It is parsed into
 * packets, analysed against a blocklist built by SortedHashSet64.write then parse, and rendered as
 * text. The tests check names, destinations, cleartext and duration, and the wording when no
 * blocklist or no packets are available.
 */
package com.seldador.core.analysis

import com.seldador.core.filters.SortedHashSet64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CaptureAnalysisTest {
    /** The shape of Wireshark's "Export Packet Dissections -> As CSV", with a BOM and CRLF lines. */
    private val csv = "\uFEFF" + listOf(
        """"No.","Time","Source","Destination","Protocol","Length","Info"""",
        """"1","0.000000","192.168.1.20","192.168.1.1","DNS","80","Standard query 0x1a2b A cdn.evil.example"""",
        """"2","0.010000","192.168.1.1","192.168.1.20","DNS","96","Standard query response 0x1a2b A cdn.evil.example A 203.0.113.7"""",
        """"3","0.020000","192.168.1.20","192.168.1.1","DNS","80","Standard query 0x2c3d AAAA www.wikipedia.org"""",
        """"4","0.500000","192.168.1.20","203.0.113.7","HTTP","420","GET /login?user=a,b HTTP/1.1"""",
        """"5","0.600000","192.168.1.20","224.0.0.251","MDNS","90","Standard query 0x0000 PTR _printer._tcp.local, ""QM"" question"""",
        """"6","2.500000","192.168.1.20","198.51.100.4","TLSv1.3","517","Client Hello (SNI=www.wikipedia.org)"""",
    ).joinToString("\r\n") + "\r\n"

    @Test
    fun `a capture export is parsed, analysed and rendered`() {
        val packets = CaptureAnalysis.parse(csv)
        // The header row is not counted, leaving the six data rows.
        assertEquals(6, packets.size)
        // The comma in the quoted Info field stays in one field.
        assertEquals("GET /login?user=a,b HTTP/1.1", packets[3].info)

        // Listing "evil.example" is enough to flag its subdomain cdn.evil.example.
        val report = CaptureAnalysis.analyze(packets, SortedHashSet64.parse(SortedHashSet64.write(listOf("evil.example"))))
        assertEquals(listOf("cdn.evil.example"), report.blocklistHits)
        assertEquals(listOf("www.wikipedia.org" to 2, "cdn.evil.example" to 1), report.names)
        assertEquals(listOf("_printer._tcp.local"), report.localNames)
        assertEquals(listOf("198.51.100.4", "203.0.113.7"), report.destinations.map { it.address })
        assertEquals(listOf(CaptureAnalysis.Cleartext("HTTP", 1, listOf("203.0.113.7"))), report.cleartext)
        // The first packet is at 0 and the last at 2.5 seconds.
        assertEquals(2.5, report.durationSeconds)

        val text = CaptureAnalysis.render(report)
        assertTrue("ON THE BLOCKLIST  cdn.evil.example" in text, text)
        assertTrue("captured nothing and opened no socket" in text && "slice of time" in text, text)
        assertTrue(text.endsWith("\n"))
    }

    @Test
    fun `without a blocklist or packets the report says what it could not do`() {
        // A null blocklist must be reported as not loaded, not as no hits.
        val unchecked = CaptureAnalysis.render(CaptureAnalysis.analyze(CaptureAnalysis.parse(csv), null))
        assertTrue("names were not checked against the blocklist (not loaded)" in unchecked, unchecked)
        // Text that is not a capture parses to no packets, and the report says so.
        val empty = CaptureAnalysis.render(CaptureAnalysis.analyze(CaptureAnalysis.parse("not,a\ncapture"), null))
        assertTrue("No packets could be read" in empty, empty)
    }
}
