package com.seldador.sensor.providers

import com.seldador.desktop.collect.Shell
import com.seldador.sensor.SensorEvent

/**
 * Names this machine looks up, read from the resolver's cache; no packet is captured and no socket
 * opened, so a name is seen only where the system keeps such a cache:
 *
 *  - Windows: the DNS client cache (`Get-DnsClientCache`), read every 2 s by a PowerShell helper.
 *  - Linux: systemd-resolved's cache (`resolvectl show-cache`, systemd 254 or later, as root),
 *    read every 5 s. Without systemd-resolved (as on a machine with only /etc/resolv.conf) there
 *    is no cache to read and no name is reported.
 *  - macOS: nothing is read yet.
 *
 * A name is reported when it appears in the cache; one that expires and is looked up again is
 * reported again.
 */
class DnsProvider : EventProvider {
    override val name = "DNS cache"

    private var helper: HelperProcess? = null
    private var poller: PollingProvider? = null

    @Synchronized
    override fun start(sink: (SensorEvent) -> Unit) {
        if (helper != null || poller != null) return
        if (System.getProperty("os.name").orEmpty().lowercase().contains("win")) {
            val seen = HashSet<String>()
            val round = HashSet<String>()
            // The first round is what was cached before the start, so it is not reported.
            var primed = false
            helper = HelperProcess(CACHE_SCRIPT) { line ->
                if (line == "--") {
                    val at = System.currentTimeMillis()
                    if (primed) (round - seen).forEach { sink(SensorEvent.DnsQuery(it, at)) }
                    primed = true
                    seen.clear()
                    seen.addAll(round)
                    round.clear()
                } else if (line.isNotBlank()) round.add(line.trim().lowercase())
            }.also { it.start() }
        } else if (Shell.resolve("resolvectl") != null) {
            poller = ResolvedCache().also { it.start(sink) }
        }
    }

    @Synchronized
    override fun stop() {
        helper?.stop()
        helper = null
        poller?.stop()
        poller = null
    }

    private class ResolvedCache : PollingProvider("DNS cache", 5_000L) {
        private var known: Set<String> = emptySet()

        override fun baseline() {
            known = read()
        }

        override fun poll(emit: (SensorEvent) -> Unit) {
            val now = read()
            val at = System.currentTimeMillis()
            (now - known).forEach { emit(SensorEvent.DnsQuery(it, at)) }
            known = now
        }

        private fun read(): Set<String> = parseShowCache(Shell.stdout("resolvectl", "show-cache", timeoutSeconds = 10).orEmpty())
    }

    private companion object {
        /** Names in `resolvectl show-cache` output: rows of the form `name IN type value`. */
        fun parseShowCache(text: String): Set<String> = text.lineSequence()
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 3 && it[1] == "IN" }
            .map { it[0].trimEnd('.').lowercase() }
            .toSet()

        private val CACHE_SCRIPT = """
while (${'$'}true) {
    Get-DnsClientCache -ErrorAction SilentlyContinue | ForEach-Object { [Console]::Out.WriteLine(${'$'}_.Entry) }
    [Console]::Out.WriteLine('--')
    Start-Sleep -Seconds 2
}
""".trimStart()
    }
}
