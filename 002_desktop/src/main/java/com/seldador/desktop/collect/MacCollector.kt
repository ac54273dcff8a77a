/*
 * MacCollector gathers macOS security facts by running command-line probes through Shell and by
 * checking whether certain system files and folders exist and how old they are. collect() calls
 * each private probe once and builds a DesktopFacts from the results, while disk encryption,
 * screen lock, idle timeout, DNS servers and CA certificates are separate overrides. Each probe
 * returns null when the Shell.stdout call it relies on yields null or its output matches no known
 * pattern, so an unreadable fact stays distinct from a false one. The class keeps no state besides
 * os, so the probes can be called in any order.
 */
package com.seldador.desktop.collect

import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.CaCertificate
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.ListeningPort
import com.seldador.core.model.RemoteAccessService
import com.seldador.core.model.ScreenLock
import java.io.File

/** Collects macOS security facts from shell probes and well-known system files. */
class MacCollector : PlatformCollector {
    override val os = DesktopOs.MACOS

    /**
     * Surrounding whitespace is trimmed and a blank version gives null, so "14.5\n" becomes "macOS
     * 14.5".
     */
    override fun osBuild(): String? =
        Shell.stdout("sw_vers", "-productVersion")?.trim()?.takeIf { it.isNotBlank() }?.let { "macOS $it" }

    override fun collect(intel: DesktopIntelSnapshot): DesktopFacts = DesktopFacts(
        os = os,
        osBuild = osBuild(),
        firewallEnabled = firewallEnabled(),
        antivirusProduct = xprotectProduct(),
        antivirusSignatureAgeDays = xprotectSignatureAgeDays(),
        appReputationEnabled = gatekeeperEnabled(),
        systemIntegrityProtectionEnabled = sipEnabled(),
        automaticUpdatesEnabled = automaticUpdatesEnabled(),
        daysSinceLastUpdate = daysSinceLastUpdate(),
        sessionIsAdministrator = sessionIsAdministrator(),
        administratorAccounts = administratorAccounts(),
        guestAccountEnabled = guestAccountEnabled(),
        lockOnWakeEnabled = lockOnWakeEnabled(),
        remoteAccessServices = remoteAccessServices(),
        listeningPorts = listeningPorts(),
        autoRunEntries = autoRunEntries(),
    )

    /**
     * The lowercased output is searched for either phrase, and any other wording gives null.
     */
    override fun diskEncrypted(): Boolean? =
        Shell.stdout("fdesetup", "status")?.lowercase()?.let {
            when {
                "filevault is on" in it -> true
                "filevault is off" in it -> false
                else -> null
            }
        }

    // The lock state itself is not probed: UNKNOWN when the lock-on-wake setting is readable, else null.
    override fun screenLock(): ScreenLock? = if (lockOnWakeEnabled() != null) ScreenLock.UNKNOWN else null

    /**
     * Zero or non-numeric values give null, and "300" gives 300 seconds.
     */
    override fun screenLockTimeoutSeconds(): Int? =
        Shell.stdout("defaults", "read", "com.apple.screensaver", "idleTime")?.trim()?.toIntOrNull()?.takeIf { it > 0 }

    override fun dnsServers(): List<String>? {
        val out = Shell.stdout("scutil", "--dns") ?: return null
        // A line such as "nameserver[0] : fe80::1" keeps the text after its first colon, so colons
        // inside IPv6 addresses survive. distinct() removes servers repeated across resolver
        // entries.
        val servers = out.lineSequence()
            .filter { it.trim().startsWith("nameserver[") }
            .mapNotNull { it.substringAfter(':').trim().takeIf { ip -> ip.isNotBlank() } }
            .distinct().toList()
        return servers.takeIf { it.isNotEmpty() }
    }

    /**
     * Delegates to the interface's default implementation.
     */
    override fun userInstalledCaCerts(): List<CaCertificate>? = super.userInstalledCaCerts()

    // ---- individual probes ----

    private fun firewallEnabled(): Boolean? =
        Shell.stdout("/usr/libexec/ApplicationFirewall/socketfilterfw", "--getglobalstate")?.lowercase()?.let {
            // Substring order is harmless because "disabled" does not contain "enabled".
            when {
                "enabled" in it -> true
                "disabled" in it -> false
                else -> null
            }
        }

    private fun gatekeeperEnabled(): Boolean? =
        Shell.stdout("spctl", "--status")?.trim()?.lowercase()?.let {
            when {
                "assessments enabled" in it -> true
                "assessments disabled" in it -> false
                else -> null
            }
        }

    // Undetermined SIP status is null rather than a guess.
    private fun sipEnabled(): Boolean? =
        Shell.stdout("csrutil", "status")?.lowercase()?.let {
            when {
                "status: enabled" in it -> true
                "status: disabled" in it -> false
                else -> null
            }
        }

    private fun xprotectProduct(): String? =
        if (File("/Library/Apple/System/Library/CoreServices/XProtect.bundle").exists()) "XProtect" else null

    private fun xprotectSignatureAgeDays(): Int? {
        val bundle = File("/Library/Apple/System/Library/CoreServices/XProtect.bundle")
        if (!bundle.exists()) return null
        // lastModified() is read only after the exists() check, so a missing bundle never yields a
        // zero timestamp.
        val ageMs = System.currentTimeMillis() - bundle.lastModified()
        // 86_400_000 is the number of milliseconds in a day, and division truncates, so 3.9 days
        // gives 3. A timestamp in the future gives null.
        return if (ageMs < 0) null else (ageMs / 86_400_000L).toInt()
    }

    // An unreadable setting yields null, not false.
    private fun automaticUpdatesEnabled(): Boolean? =
        Shell.parseBoolean(Shell.stdout("defaults", "read", "/Library/Preferences/com.apple.SoftwareUpdate", "AutomaticCheckEnabled")?.trim())

    private fun daysSinceLastUpdate(): Int? {
        val f = File("/Library/Receipts/InstallHistory.plist")
        if (!f.isFile) return null
        // The modification time of the install history file stands in for the last update. It uses
        // the same day arithmetic and the same null on a future timestamp.
        val ms = System.currentTimeMillis() - f.lastModified()
        return if (ms < 0) null else (ms / 86_400_000L).toInt()
    }

    private fun sessionIsAdministrator(): Boolean? {
        val groups = Shell.stdout("id", "-Gn")?.trim() ?: return null
        // Only an exact "admin" token counts, so "staff admin everyone" gives true.
        return groups.split(' ').any { it == "admin" }
    }

    private fun administratorAccounts(): List<String>? {
        // GroupMembership lists the names following the key.
        val raw = Shell.stdout("dscl", ".", "-read", "/Groups/admin", "GroupMembership") ?: return null
        // The empty default makes output without the key produce an empty list and then null.
        // "GroupMembership: root u1" gives [root, u1].
        val tail = raw.substringAfter("GroupMembership:", "").trim()
        return tail.split(Regex("\\s+")).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
    }

    private fun guestAccountEnabled(): Boolean? =
        Shell.parseBoolean(Shell.stdout("defaults", "read", "/Library/Preferences/com.apple.loginwindow", "GuestEnabled")?.trim())

    private fun lockOnWakeEnabled(): Boolean? =
        Shell.parseBoolean(Shell.stdout("defaults", "read", "com.apple.screensaver", "askForPassword")?.trim())

    // Only services whose state could be resolved are reported; an empty result is null.
    private fun remoteAccessServices(): List<RemoteAccessService>? {
        val ssh = Shell.stdout("systemsetup", "-getremotelogin")?.lowercase()      // "Remote Login: On" / "Off"
        // Each listed service reads "name" => true/disabled or false/enabled; only the former is off.
        val vnc = Shell.stdout("launchctl", "print-disabled", "system")?.let { out ->
            out.lineSequence().any { "\"com.apple.screensharing\"" in it && it.substringAfter("=>").trim() in setOf("true", "disabled") }
        }
        return buildList {
            ssh?.let {
                // Output containing neither "on" nor "off" adds no SSH entry.
                when {
                    "on" in it -> add(RemoteAccessService("Remote Login (SSH)", true, 22))
                    "off" in it -> add(RemoteAccessService("Remote Login (SSH)", false, 22))
                }
            }
            // vnc is true only when the service is listed as disabled. If the service is missing
            // from the list, it counts as enabled.
            vnc?.let { add(RemoteAccessService("Screen Sharing", !it, 5900)) }
        }.takeIf { it.isNotEmpty() }
    }

    private fun listeningPorts(): List<ListeningPort>? {
        // lsof gets a 30-second limit instead of the Shell default. Output that cannot be read
        // gives null, while readable output with no listeners gives an empty list.
        val raw = Shell.stdout("lsof", "-nP", "-iTCP", "-sTCP:LISTEN", timeoutSeconds = 30L) ?: return null
        // drop(1) skips the header row.
        return raw.lineSequence().drop(1).mapNotNull { line ->
            val cols = line.trim().split(Regex("\\s+"))
            // lsof -nP columns: COMMAND PID USER FD TYPE DEVICE SIZE/OFF NODE NAME(addr:port)
            if (cols.size < 9) return@mapNotNull null
            // The NAME field is split off "(LISTEN)", which lands in a tenth column, so cols[8]
            // holds only addr:port.
            val name = cols[8]
            val port = name.substringAfterLast(':').toIntOrNull() ?: return@mapNotNull null
            // The split uses the last colon, so "*:22" gives address "*" and port 22, and
            // "[::1]:631" keeps "[::1]" as the address. A service that listens on IPv4 and IPv6
            // appears once for each.
            val addr = name.substringBeforeLast(':')
            ListeningPort(address = addr, port = port, process = cols[0])
        }.toList()
    }

    private fun autoRunEntries(): List<AutoRunEntry>? {
        // If user.home is unset, the per-user LaunchAgents folder is skipped.
        val home = System.getProperty("user.home")
        val dirs = listOfNotNull(
            home?.let { "$it/Library/LaunchAgents" },
            "/Library/LaunchAgents",
            "/Library/LaunchDaemons",
        )
        val entries = dirs.flatMap { dir ->
            val d = File(dir).takeIf { it.isDirectory } ?: return@flatMap emptyList()
            // listFiles can return null for an unreadable folder, and orEmpty() treats that as no
            // entries. Each .plist file is reported by its base name under the folder that
            // contains it.
            d.listFiles { f -> f.isFile && f.name.endsWith(".plist") }.orEmpty()
                .map { AutoRunEntry(name = it.nameWithoutExtension, location = dir) }
        }
        // An empty list is meaningful only if at least one directory could be inspected.
        return entries.takeIf { it.isNotEmpty() || dirs.any { d -> File(d).isDirectory } }
    }
}
