/*
 * Remakes the bundled intel corpus from its plain-text lists, with the same writers the tests
 * use. The lists in this repository are short and synthetic, so the manifest says so.
 *
 *   mvn -q compile exec:java -Dexec.mainClass=com.seldador.core.intel.IntelCorpusKt \
 *       -Dexec.args="002_desktop/src/main/intel-src 002_desktop/src/main/resources/intel"
 */
package com.seldador.core.intel

import com.seldador.core.filters.BloomFilter
import com.seldador.core.filters.SortedHashSet64
import java.io.File
import java.time.LocalDate

/**
 * Arguments: the folder of lists (passwords.txt, blocklist.txt, allowlist.txt, malware.txt,
 * drivers.txt; one entry a line, blank lines and lines starting with # skipped), the output
 * folder, and optionally the build date (yyyy-MM-dd, today by default).
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: IntelCorpusKt <lists folder> <output folder> [yyyy-MM-dd]" }
    val source = File(args[0])
    val out = File(args[1]).apply { mkdirs() }
    fun list(name: String, normalise: (String) -> String): List<String> =
        File(source, name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map(normalise).distinct()
    val lower = { s: String -> s.trim().lowercase().trimEnd('.') }

    val passwords = list("passwords.txt") { it }
    val blocked = list("blocklist.txt", lower)
    val malware = list("malware.txt", lower)
    File(out, "passwords.mub").writeBytes(BloomFilter.write(passwords))
    File(out, "blocklist.mus").writeBytes(SortedHashSet64.write(blocked))
    File(out, "allowlist.mus").writeBytes(SortedHashSet64.write(list("allowlist.txt", lower)))
    File(out, "malware.mus").writeBytes(SortedHashSet64.write(malware))
    File(out, "drivers.mus").writeBytes(SortedHashSet64.write(list("drivers.txt", lower)))
    File(out, "manifest.txt").writeText(
        """
        |# Seldador intel corpus, made by com.seldador.core.intel.IntelCorpusKt from ${source.name}/.
        |builtOn=${args.getOrNull(2) ?: LocalDate.now()}
        |version=1
        |passwords=${passwords.size}
        |domains=${blocked.size}
        |malware=${malware.size}
        |synthetic=true
        |""".trimMargin()
    )
}
