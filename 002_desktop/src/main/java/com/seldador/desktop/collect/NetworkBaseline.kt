package com.seldador.desktop.collect

import com.seldador.desktop.Settings
import java.io.File
import java.util.Properties

/**
 * Wi-Fi **router binding**: a local per-network baseline of the network's gateway/router MAC
 * address, so a change is spotted on the next check of that network.
 *
 * The baseline is local only. It is a small `Properties` file (`network-baseline.conf`) beside
 * the settings file, keyed by network name. After the first sighting of a network, each check
 * compares the gateway MAC and says whether it changed; a never-seen network is *baselined*
 * (recorded, flagged on the next change).
 */
object NetworkBaseline {

    /**
     * What a comparison found.
     *
     *  - `firstSeen == true` — this network had no baseline; the gateway MAC was recorded and a
     *    change is flagged on the next check of it.
     *  - `changed == false`, `firstSeen == false` — the gateway MAC is the one already recorded.
     *  - `changed == true`, `firstSeen == false` — the gateway MAC CHANGED since it was last seen.
     */
    data class Verdict(val changed: Boolean?, val firstSeen: Boolean)

    /** The baseline store, beside the settings file. */
    private fun file(): File = File(Settings.file().parentFile, "network-baseline.conf")

    /**
     * Compare [routerMac] for Wi-Fi network [network] against the stored baseline, then (re)store it.
     *
     * Returns `null` when the gateway is not to be profiled: no network or no router MAC.
     * The MAC is normalised to upper case so formatting differences never read as a change.
     */
    fun compareAndRemember(network: String?, routerMac: String?, store: File = file()): Verdict? {
        /*
         * Blank values count as absent, so a whitespace-only name or MAC is neither recorded nor
         * compared.
         */
        if (network.isNullOrBlank() || routerMac.isNullOrBlank()) return null
        /*
         * Stored and compared form, e.g. " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF".
         */
        val mac = routerMac.trim().uppercase()
        val props = Properties()
        /*
         * A missing, unreadable or malformed store loads as empty, so the network reads as first
         * seen.
         */
        val loaded = runCatching { if (store.isFile) store.inputStream().use(props::load) }.isSuccess
        /*
         * Upper-casing the stored value too means an entry written in lower case by hand still
         * matches.
         */
        val previous = props.getProperty(network)?.uppercase()
        val verdict = when {
            previous == mac -> Verdict(changed = false, firstSeen = false) // unchanged
            previous == null -> Verdict(changed = null, firstSeen = true)  // newly baselined
            else -> Verdict(changed = true, firstSeen = false)             // gateway changed
        }
        /*
         * Rewrite only on first sight or change; an unchanged gateway leaves the file untouched, and
         * a store that failed to load is not overwritten, so its other networks are kept.
         */
        if (previous != mac && loaded) {
            props.setProperty(network, mac)
            // A failed write is ignored and the verdict still returned; the next check then sees
            // the old baseline again.
            runCatching {
                store.parentFile?.mkdirs()
                store.outputStream().use { props.store(it, "Seldador: router (gateway) MAC per Wi-Fi network. Local only.") }
            }
        }
        return verdict
    }
}
