package com.seldador.desktop.collect

import com.seldador.core.filters.BloomFilter
import com.seldador.core.filters.SortedHashSet64
import com.seldador.core.util.IsoDate

/**
 * The intel corpus: a manifest naming when it was built, and the
 * parsed tables.
 *
 * The tables load from classpath resources under `/intel`. A missing
 * corpus is not an error - it degrades the checks that depend on each
 * table.
 */
class DesktopIntel private constructor(
    val manifest: Manifest?,
    private val breachedPasswords: BloomFilter?,
    private val blockedDomains: SortedHashSet64?,
    private val allowedDomains: SortedHashSet64?,
    private val malwareHashes: SortedHashSet64?,
    /** Known-vulnerable kernel-driver SHA-256s. */
    private val vulnerableDriverHashes: SortedHashSet64?,
) {
    data class Manifest(
        val builtOn: String,
        val passwordCount: Long,
        val domainCount: Int,
        val malwareCount: Int,
        val version: String,
        val synthetic: Boolean,
    )

    /** Complete = manifest, breached passwords and blocked domains all
     *  loaded. The other tables are not part of completeness - the checks
     *  that use them degrade to not-checkable when they are absent. */
    fun isComplete(): Boolean =
        manifest != null && breachedPasswords != null && blockedDomains != null

    /** The checks' view of the catalog. Computed on demand, not cached. */
    fun snapshot(nowIsoDate: String): DesktopIntelSnapshot {
        val built = manifest?.builtOn
        // A build date later than nowIsoDate is clamped to 0 days, so staleness is never negative.
        // With no manifest, both builtOn and stalenessDays are null.
        return DesktopIntelSnapshot(
            builtOn = built,
            stalenessDays = built?.let { IsoDate.daysBetween(it, nowIsoDate) }?.toInt()?.coerceAtLeast(0),
            isKnownMalware = malwareHashes?.let { table -> { h: String -> table.contains(h.trim().lowercase()) } },
            isVulnerableDriver = vulnerableDriverHashes?.let { table -> { h: String -> table.contains(h.trim().lowercase()) } },
        )
    }

    /** `true` breached / `false` clean / `null` no filter loaded. */
    fun isPasswordBreached(password: String): Boolean? = breachedPasswords?.contains(password)

    /** `true` catalogued malware / `false` not catalogued / `null` no
     *  set loaded. */
    fun isKnownMalware(sha256: String): Boolean? =
        malwareHashes?.contains(sha256.trim().lowercase())

    fun domainBlocklist(): SortedHashSet64? = blockedDomains

    fun domainAllowlist(): SortedHashSet64? = allowedDomains

    companion object {
        private const val DIR = "/intel"

        /**
         * Loads the generated corpus from the classpath. Tables that are not
         * there load as null, and the app runs and says what it cannot check.
         *
         * Each table parses independently: a corrupt table parses as null and the
         * checks that use it report "not checkable" on their own, so a corrupt
         * table cannot throw the whole load and discard the other tables that
         * parsed fine.
         */
        fun load(): DesktopIntel {
            // A rejected manifest does not stop the tables from loading; it only makes
            // isComplete() false.
            val manifest = readManifest()
            return DesktopIntel(
                manifest = manifest,
                breachedPasswords = parseResource("passwords.mub") { BloomFilter.parse(it) },
                blockedDomains = parseResource("blocklist.mus") { SortedHashSet64.parse(it) },
                malwareHashes = parseResource("malware.mus") { SortedHashSet64.parse(it) },
                allowedDomains = parseResource("allowlist.mus") { SortedHashSet64.parse(it) },
                vulnerableDriverHashes = parseResource("drivers.mus") { SortedHashSet64.parse(it) },
            )
        }

        /** A corrupt table is logged and treated as absent - never propagated. */
        private fun <T> parseResource(name: String, parse: (ByteArray) -> T): T? {
            val bytes = resource("$DIR/$name") ?: return null
            return try {
                parse(bytes)
            } catch (t: Throwable) {
                System.err.println(
                    "seldador: intel corpus /$name is present but failed to parse " +
                        "(${t.message}); checks that depend on it will report not-checkable"
                )
                null
            }
        }

        /** No corpus: every lookup reports "not loaded", every check
         *  degrades, nothing crashes. Not even a manifest. */
        fun empty(): DesktopIntel = DesktopIntel(null, null, null, null, null, null)

        private fun resource(path: String): ByteArray? = try {
            DesktopIntel::class.java.getResourceAsStream(path)?.use { it.readBytes() }
        } catch (_: Exception) {
            // A resource that cannot be read is treated the same as one that is not there.
            null
        }

        private fun readManifest(): Manifest? {
            // decodeToString reads UTF-8 and replaces malformed bytes instead of throwing.
            val text = resource("$DIR/manifest.txt")?.decodeToString() ?: return null
            val kv = text.lineSequence()
                .mapNotNull { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) return@mapNotNull null
                    val idx = trimmed.indexOf('=')
                    // A line with no '=' or with '=' first is dropped. Only the first '=' splits,
                    // so "version=1=2" gives version to "1=2". If a key repeats, toMap keeps the
                    // last one.
                    if (idx <= 0) null else trimmed.substring(0, idx) to trimmed.substring(idx + 1)
                }.toMap()
            // A manifest that cannot say when the corpus was built, or whose
            // date is not valid, is rejected as unusable.
            val builtOn = kv["builtOn"]?.takeIf { IsoDate.isValid(it) } ?: return null
            return Manifest(
                builtOn = builtOn,
                passwordCount = kv["passwords"]?.toLongOrNull() ?: 0L,
                domainCount = kv["domains"]?.toIntOrNull() ?: 0,
                malwareCount = kv["malware"]?.toIntOrNull() ?: 0,
                version = kv["version"] ?: "0",
                synthetic = kv["synthetic"]?.equals("true", true) ?: false,
            )
        }
    }
}
