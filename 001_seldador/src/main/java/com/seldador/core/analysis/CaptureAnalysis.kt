/*
 * Reviews a network capture that the user exported from Wireshark (File -> Export Packet
 * Dissections -> As CSV). Seldador captures nothing and opens no socket: it reads the exported
 * text and reports the names asked for, the outside addresses talked to, the protocols that send
 * in the clear, and any queried name on the offline blocklist.
 */
package com.seldador.core.analysis

import com.seldador.core.filters.SortedHashSet64

/**
 * Parses, analyses and renders a capture CSV.
 */
object CaptureAnalysis {

    /** One row of the export; a column that is missing or not a number is null or empty. */
    data class Packet(
        val time: Double?,
        val source: String,
        val destination: String,
        val protocol: String,
        val length: Int?,
        val info: String,
    )

    /** An outside address the capture sent packets to. */
    data class Destination(val address: String, val packets: Int, val bytes: Long, val protocols: Set<String>)

    /** A protocol that sends in the clear, with up to five outside peers it talked to. */
    data class Cleartext(val protocol: String, val packets: Int, val peers: List<String>)

    /**
     * @property names names asked for over DNS or in a TLS handshake, with how often, most first.
     * @property localNames names asked for on the local network only (mDNS, LLMNR, .local).
     * @property blocklistHits queried names (or their parent domains) on the blocklist.
     * @property blocklistLoaded false when no blocklist was given, so nothing was matched.
     */
    data class Report(
        val packets: Int,
        val durationSeconds: Double?,
        val names: List<Pair<String, Int>>,
        val localNames: List<String>,
        val destinations: List<Destination>,
        val cleartext: List<Cleartext>,
        val blocklistHits: List<String>,
        val blocklistLoaded: Boolean,
    )

    private val DEFAULT_COLUMNS = listOf("no.", "time", "source", "destination", "protocol", "length", "info")
    private val DNS_QUERY = Regex("Standard query (?:response )?0x[0-9a-fA-F]+ (?:[A-Za-z ]+ )??(?:A|AAAA|CNAME|HTTPS|SVCB|MX|NS|PTR|SOA|SRV|TXT|ANY) ([^\\s,]+)")
    private val SNI = Regex("SNI=([^\\s),]+)")
    private val CLEARTEXT = setOf("HTTP", "FTP", "FTP-DATA", "TELNET", "POP", "IMAP", "SMTP", "TFTP", "SNMP", "LDAP", "IRC", "RLOGIN", "VNC")
    private const val TOP = 15

    /**
     * Reads the CSV text: quoted fields with doubled quotes, commas and line breaks inside
     * quotes, an optional byte-order mark and CRLF lines. A first row naming the columns maps
     * them by name; without one Wireshark's default order is assumed. Rows without a source,
     * destination and protocol are skipped.
     */
    fun parse(csv: String): List<Packet> {
        val rows = rows(csv.removePrefix("\uFEFF"))
        val first = rows.firstOrNull()?.map { it.trim().lowercase() } ?: return emptyList()
        val header = "source" in first && "destination" in first
        val columns = if (header) first else DEFAULT_COLUMNS
        fun List<String>.at(name: String): String? = columns.indexOf(name).takeIf { it >= 0 }?.let { getOrNull(it)?.trim() }
        return rows.drop(if (header) 1 else 0).mapNotNull { row ->
            val source = row.at("source")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val destination = row.at("destination")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val protocol = row.at("protocol")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Packet(
                row.at("time")?.toDoubleOrNull(), source, destination, protocol,
                row.at("length")?.toIntOrNull(), row.at("info").orEmpty(),
            )
        }
    }

    private fun rows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        fun endRow() {
            row += field.toString(); field.clear()
            if (row.size > 1 || row[0].isNotBlank()) rows += row
            row = mutableListOf()
        }
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                c == '"' -> quoted = !quoted
                quoted -> field.append(c)
                c == ',' -> { row += field.toString(); field.clear() }
                c == '\n' -> endRow()
                c != '\r' -> field.append(c)
            }
            i++
        }
        if (field.isNotEmpty() || row.isNotEmpty()) endRow()
        return rows
    }

    /** Counts what [packets] show; [blocklist] null means names are not matched. */
    fun analyze(packets: List<Packet>, blocklist: SortedHashSet64?): Report {
        val names = mutableMapOf<String, Int>()
        val local = sortedSetOf<String>()
        val destinations = mutableMapOf<String, Destination>()
        val cleartext = mutableMapOf<String, Pair<Int, MutableSet<String>>>()
        for (p in packets) {
            val protocol = p.protocol.uppercase()
            val name = (if (protocol in setOf("DNS", "MDNS", "LLMNR")) DNS_QUERY.find(p.info) else SNI.find(p.info))
                ?.groupValues?.get(1)?.lowercase()?.trimEnd('.')?.takeIf { it.isNotEmpty() && it != "<root>" }
            if (name != null) {
                if (protocol == "MDNS" || protocol == "LLMNR" || name.endsWith(".local") || '.' !in name) local += name
                // A response repeats its query's name, so it does not count again.
                else names[name] = (names[name] ?: 0) + if ("query response" in p.info) 0 else 1
            }
            if (isExternal(p.destination)) {
                val d = destinations[p.destination]
                destinations[p.destination] = Destination(
                    p.destination, (d?.packets ?: 0) + 1, (d?.bytes ?: 0) + (p.length ?: 0), (d?.protocols ?: emptySet()) + p.protocol,
                )
            }
            if (protocol in CLEARTEXT || protocol.startsWith("HTTP/")) {
                val key = protocol.substringBefore('/')
                val (count, peers) = cleartext[key] ?: (0 to mutableSetOf())
                listOf(p.source, p.destination).filter(::isExternal).forEach { if (peers.size < 5) peers += it }
                cleartext[key] = count + 1 to peers
            }
        }
        val hits = blocklist?.let { table ->
            names.keys.filter { n -> n.split('.').let { l -> (0 until l.size - 1).any { table.contains(l.drop(it).joinToString(".")) } } }.sorted()
        } ?: emptyList()
        val times = packets.mapNotNull { it.time }
        return Report(
            packets = packets.size,
            durationSeconds = if (times.isEmpty()) null else times.last() - times.first(),
            names = names.entries.sortedWith(compareBy({ -it.value }, { it.key })).map { it.key to it.value },
            localNames = local.toList(),
            destinations = destinations.values.sortedWith(compareBy({ -it.packets }, { it.address })),
            cleartext = cleartext.map { (k, v) -> Cleartext(k, v.first, v.second.toList()) }.sortedByDescending { it.packets },
            blocklistHits = hits,
            blocklistLoaded = blocklist != null,
        )
    }

    /** The report as plain text, ending with a newline. */
    fun render(r: Report): String = buildString {
        appendLine("Seldador network capture review")
        appendLine("=".repeat(60))
        appendLine("Seldador captured nothing and opened no socket; it only reads the file.")
        if (r.packets == 0) {
            appendLine("No packets could be read from this file. Export it from Wireshark with")
            appendLine("File -> Export Packet Dissections -> As CSV.")
            return@buildString
        }
        appendLine("${r.packets} packets" + (r.durationSeconds?.let { " over %.1f seconds".format(java.util.Locale.ROOT, it) } ?: "") + ".")
        appendLine()
        appendLine("Blocklist")
        when {
            !r.blocklistLoaded -> appendLine("  names were not checked against the blocklist (not loaded)")
            r.blocklistHits.isEmpty() -> appendLine("  none of the ${r.names.size} queried names is on the offline blocklist")
            else -> r.blocklistHits.forEach { appendLine("  ON THE BLOCKLIST  ${DisplaySafe.label(it)}") }
        }
        appendLine()
        appendLine("Names queried (${r.names.size})")
        r.names.take(TOP).forEach { (name, n) -> appendLine("  %6d  %s".format(n, DisplaySafe.label(name))) }
        more(r.names.size)
        if (r.localNames.isNotEmpty()) {
            appendLine("  local network only: " + r.localNames.take(TOP).joinToString(", ", transform = DisplaySafe::label))
        }
        appendLine()
        appendLine("External destinations (${r.destinations.size})")
        if (r.destinations.isEmpty()) appendLine("  none seen")
        r.destinations.take(TOP).forEach {
            appendLine("  %-39s %7d packets %10d bytes  %s".format(it.address, it.packets, it.bytes, it.protocols.sorted().joinToString(", ")))
        }
        more(r.destinations.size)
        appendLine()
        appendLine("Cleartext protocols")
        if (r.cleartext.isEmpty()) appendLine("  none seen")
        r.cleartext.forEach {
            appendLine("  ${it.protocol}  ${it.packets} packets" + if (it.peers.isEmpty()) "" else "  with ${it.peers.joinToString(", ")}")
        }
        appendLine()
        appendLine("Only numeric addresses are classified; names and hardware addresses in the export are not.")
        appendLine("A capture is a slice of time \u2014 a clean one means nothing bad was seen while watching, not that nothing bad happens.")
    }

    private fun StringBuilder.more(total: Int) {
        if (total > TOP) appendLine("  \u2026 and ${total - TOP} more")
    }

    /**
     * A numeric address outside private, loopback, link-local, shared (CGNAT), multicast,
     * broadcast and reserved ranges. Anything that is not a numeric address is not external.
     * NetworkRules reads hosts-file and DNS addresses with it too.
     */
    internal fun isExternal(address: String): Boolean {
        val v4 = address.split('.').mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }
        if (v4.size == 4 && address.count { it == '.' } == 3) {
            val (a, b) = v4
            return !(a == 0 || a == 10 || a == 127 || a >= 224 || (a == 169 && b == 254) || (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) || (a == 100 && b in 64..127))
        }
        if (':' !in address || !address.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.' }) return false
        // A hardware address also has colons; an IPv6 address has eight groups or a "::".
        if ("::" !in address && address.count { it == ':' } != 7) return false
        val first = address.lowercase().substringBefore(':').ifEmpty { "0" }.toIntOrNull(16) ?: return false
        return !(first == 0 || first and 0xFE00 == 0xFC00 || first and 0xFFC0 == 0xFE80 || first and 0xFF00 == 0xFF00)
    }
}
