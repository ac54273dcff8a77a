package com.seldador.desktop.collect

import com.seldador.core.model.CaCertificate
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.ScreenLock
import com.seldador.core.model.WifiSnapshot

/**
 * Per-OS desktop collector. Every optional read defaults to `null` (unknown) unless a platform
 * overrides it.
 */
interface PlatformCollector {
    /**
     * Only os and collect must be implemented. Every other member falls back to null, which
     * callers read as unknown rather than false or empty, so a platform lacking a way to read
     * something simply keeps the default.
     */
    val os: DesktopOs

    /** Host facts for [DesktopFacts], built with the help of the given [intel] snapshot. */
    fun collect(intel: DesktopIntelSnapshot): DesktopFacts

    /** Disk/volume encryption; null if not determinable. */
    fun diskEncrypted(): Boolean? = null

    /** The OS build version; null when not determinable. */
    fun osBuild(): String? = null

    /** Current Wi-Fi facts; null on no Wi-Fi / failure. */
    fun wifi(): WifiSnapshot? = null

    /**
     * The configured proxy as host (IP or name) and port. Null when no proxy is configured or on
     * failure.
     */
    fun proxyHostPort(): Pair<String, Int>? = null

    /** The DNS resolver addresses in use. Null when not determinable. */
    fun dnsServers(): List<String>? = null

    /** The user-installed trusted certificates. Null when not determinable. */
    fun userInstalledCaCerts(): List<CaCertificate>? = null

    /** Display auto-lock idle timeout in seconds; null when not determinable. */
    fun screenLockTimeoutSeconds(): Int? = null

    /** Screen auto-lock state. Null when undecidable. */
    fun screenLock(): ScreenLock? = null
}
