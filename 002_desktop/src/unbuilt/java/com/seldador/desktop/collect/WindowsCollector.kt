/*
 * Turns the output of one PowerShell probe into the Windows DesktopFacts model. The probe yields a
 * map from dotted keys to lists of string values, and probeOverride can replace it. collect first
 * stores the intel lookups, then calls one private reader per fact. Each reader pulls keys through
 * one, all, bool and intOf and splits tab-separated records. Most readers return null when their
 * "enumerated" or "read" key is absent, so "not read" stays distinct from "read and empty". The
 * lazy neighbor table, router MAC and router verdict are shared between collect and wifi.
 */
package com.seldador.desktop.collect

import com.seldador.core.analysis.DisplaySafe
import com.seldador.core.model.AiFacts
import com.seldador.core.model.AntivirusPosture
import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.BrowserExtension
import com.seldador.core.model.CaCertificate
import com.seldador.core.model.CredentialBearingFile
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.HostsEntry
import com.seldador.core.model.InstalledProgram
import com.seldador.core.model.ListeningPort
import com.seldador.core.model.McpServer
import com.seldador.core.model.NearbyWifi
import com.seldador.core.model.ProcessImage
import com.seldador.core.model.RemoteAccessService
import com.seldador.core.model.RemovableDrive
import com.seldador.core.model.ScreenLock
import com.seldador.core.model.WifiSecurity
import com.seldador.core.model.WifiSnapshot

/**
 * When probeOverride is non-null it replaces the probe entirely, so no shell is run and every
 * reader sees only the supplied map.
 */
class WindowsCollector(
    private val probeOverride: Map<String, List<String>>? = null,
) : PlatformCollector {

    override val os = DesktopOs.WINDOWS

    /**
     * Computed on first access, so the first reader that touches any key triggers the PowerShell
     * run and every later reader reuses the same map.
     */
    private val probe: Map<String, List<String>> by lazy {
        probeOverride ?: Shell.powershellKeyValues(WindowsProbe.SCRIPT)
    }

    /**
     * First value for a key, or null when the key is absent or its list is empty.
     */
    private fun one(key: String) = probe[key]?.firstOrNull()
    /**
     * Returns null when the key is absent, which readers combine with "?: emptyList()" only after
     * checking their own read marker.
     */
    private fun all(key: String) = probe[key]
    /**
     * Parsing of the first value is left to Shell.parseBoolean.
     */
    private fun bool(key: String) = Shell.parseBoolean(one(key))
    /**
     * Text that is not a plain integer, such as "12a", gives null rather than throwing.
     */
    private fun intOf(key: String): Int? = one(key)?.toIntOrNull()

    override fun osBuild() = one("os.build")

    /**
     * Assigned by collect from the intel snapshot; until then matchesKnownMalware yields null for
     * every hash.
     */
    private var knownMalware: ((String) -> Boolean)? = null

    /**
     * Assigned by collect; while it is null, vulnerableDrivers returns null.
     */
    private var vulnerableDriver: ((String) -> Boolean)? = null

    /**
     * Maps lowercased file path to verdict from "avscan" lines shaped path<TAB>verdict. A line
     * missing either field is dropped, and a repeated path keeps its last verdict because toMap
     * overwrites earlier pairs. Example: "C:\App.exe\tX" becomes "c:\app.exe" to "X".
     */
    private val antivirusVerdicts: Map<String, String> by lazy {
        (all("avscan") ?: emptyList()).mapNotNull { line ->
            val fields = line.split('\t')
            val path = fields.getOrNull(0)?.trim()?.ifBlank { null } ?: return@mapNotNull null
            val verdict = fields.getOrNull(1)?.trim()?.ifBlank { null } ?: return@mapNotNull null
            path.lowercase() to verdict
        }.toMap()
    }

    /**
     * IP to MAC table. It is null, not empty, unless the probe marked the neighbor table as read,
     * so routerMacSharedWith can report unknown instead of "no sharing".
     */
    private val neighbors: Map<String, String>? by lazy {
        if (bool("net.neighborsRead") != true) return@lazy null
        (all("net.neighbor") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            if (field.size < 2 || field[0].isBlank() || field[1].isBlank()) null
            else field[0].trim() to field[1].trim().uppercase()
        }.toMap()
    }

    /**
     * Null when the gateway key, the neighbor table or the gateway's entry in it is missing.
     */
    private val routerMac: String? by lazy { one("net.gateway")?.let { neighbors?.get(it) } }

    /**
     * Lazy, so compareAndRemember runs at most once per collector even though both collect and
     * wifi read this verdict.
     */
    private val routerVerdict: NetworkBaseline.Verdict? by lazy {
        // The router baseline is only compared while on Wi-Fi.
        if (onWifi() != true) null
        else NetworkBaseline.compareAndRemember(one("wifi.ssid"), routerMac)
    }

    /**
     * The two lookups must be stored before the readers below run, because autorun, process and
     * driver parsing consult them.
     */
    override fun collect(intel: DesktopIntelSnapshot): DesktopFacts {
        knownMalware = intel.isKnownMalware
        vulnerableDriver = intel.isVulnerableDriver
        // Firewall profiles count only when the probe marked them enumerated. Each line is
        // name<TAB>bool, and lines that are not exactly two fields or whose bool does not parse
        // are dropped.
        val fwEnumerated = one("fw.enumerated") != null
        // Example: lines "Public\tFalse" and "Domain\tTrue", parsed as false and true, give
        // allFirewallProfilesEnabled false and disabledFirewallProfiles ["Public"]. An empty list
        // makes both null.
        val profiles = if (!fwEnumerated) emptyList() else (all("fw.profile") ?: emptyList()).mapNotNull {
            val field = it.split('\t')
            if (field.size != 2) null else Shell.parseBoolean(field[1])?.let { on -> field[0] to on }
        }
        // Null in a field means "could not determine". autoRunFailedPaths and deniedReadPaths
        // share the autorun.read check, so they are null together. The per-user PAC URL wins over
        // the machine one. probeComplete needs both a non-empty map and the completion key.
        return DesktopFacts(
            os = os,
            osBuild = osBuild(),
            wifiConnected = onWifi(),
            malwareScanUnscanned = intOf("avscan.unscanned"),
            networkConnected = networkConnected(),
            routerMacSharedWith = routerMacSharedWith(),
            routerFirstSeen = routerVerdict?.firstSeen,
            hostsEntries = hostsEntries(),
            nearbyWifi = nearbyWifi(),
            proxyPacUrl = one("proxy.pac") ?: one("proxy.pacMachine"),
            proxySettingsRead = bool("proxy.settingsRead"),
            allFirewallProfilesEnabled = if (profiles.isEmpty()) null else profiles.all { it.second },
            disabledFirewallProfiles = if (profiles.isEmpty()) null else profiles.filterNot { it.second }.map { it.first },
            antivirusProductName = antivirusProduct(),
            antivirusRealtimeEnabled = antivirusRealtime(),
            antivirusSignatureAgeDays = intOf("av.signatureAgeDays"),
            smartScreenEnabled = smartScreenEnabled(),
            secureBootEnabled = secureBootEnabled(),
            bootloaderLocked = null,
            automaticUpdatesEnabled = automaticUpdatesEnabled(),
            pendingUpdatesCount = if (one("update.pendingRead") == null) null else intOf("update.pendingCount"),
            daysSinceLastUpdate = intOf("update.daysSinceLast"),
            runningAsAdmin = bool("acct.sessionIsAdmin"),
            localAdminAccounts = if (one("acct.adminEnumerated") == null) null else all("acct.admin") ?: emptyList(),
            passwordlessLocalAccounts = passwordlessAccounts(),
            guestAccountEnabled = bool("acct.guestEnabled"),
            screenLockOnWake = lockOnWakeEnabled(),
            remoteAccessServices = remoteAccessServices(),
            listeningPorts = listeningPorts(),
            autoRunEntries = autoRunEntries(),
            autoRunningBlockedForRemovable = bool("usb.autorunBlocked"),
            removableDrives = removableDrives(),
            usbDevices = all("usbdevice")?.map(DisplaySafe::label)?.distinct()?.sorted(),
            autoRunFailedPaths = if (all("autorun.read").isNullOrEmpty()) null else all("autorun.failed") ?: emptyList(),
            deniedReadPaths = if (all("autorun.read").isNullOrEmpty()) null
                else (all("autorun.denied") ?: emptyList()).map(DisplaySafe::label).distinct(),
            reachableFromNetwork = reachableFromNetwork(),
            unattributedReachable = intOf("reachable.unattributed"),
            machineRootCertificates = machineAddedRootCerts(),
            runningProcesses = runningProcesses(),
            processPathsUnreadable = intOf("process.pathUnreadable"),
            // A 64-character digest means hashing works on this machine.
            hashSelfTestOk = one("hash.selfTest")?.let { it.length == 64 },
            aiFacts = aiFacts(),
            hardening = hardening(),
            antivirusPosture = antivirusPosture(),
            browserExtensions = browserExtensions(),
            browserExtensionsUnread = if (one("browser.ext.read") == null) null
                else (all("browser.ext.unread") ?: emptyList()).map(DisplaySafe::label).distinct(),
            probeComplete = probe.isNotEmpty() && one("probe.complete") != null,
            lastRunTimedOut = Shell.lastRunTruncated,
            powershellLanguageMode = one("ps.languageMode"),
            installedPrograms = installedPrograms(),
            loadedVulnerableDrivers = vulnerableDrivers(),
        )
    }

    /**
     * A registered product name wins. Otherwise the name falls back to Microsoft Defender only
     * when the probe reported Defender as present.
     */
    private fun antivirusProduct(): String? =
        one("av.registered") ?: if (one("av.defenderPresent") != null) "Microsoft Defender" else null

    /**
     * The realtime flag is reported only for Defender. When a product whose name starts with
     * neither "Windows Defender" nor "Microsoft Defender" is registered, the result is null.
     */
    private fun antivirusRealtime(): Boolean? {
        val registered = one("av.registered")
        val thirdParty = registered != null &&
            !registered.startsWith("Windows Defender") && !registered.startsWith("Microsoft Defender")
        return if (thirdParty) null else bool("av.realtimeEnabled")
    }

    /**
     * Sources are checked in priority order: the policy value, then the Explorer setting, then
     * whether both keys could be read.
     */
    private fun smartScreenEnabled(): Boolean? {
        // Any policy value other than "0" counts as enabled, including unexpected text.
        one("smartscreen.policy")?.let { return it != "0" }
        // Matched ignoring case. An unrecognised Explorer value returns null at once instead of
        // falling through to the readability check.
        one("smartscreen.explorer")?.lowercase()?.let {
            return when (it) {
                "requireadmin", "prompt", "warn", "block" -> true
                "off" -> false
                else -> null
            }
        }
        // With no values set but both keys readable, the result is true; if either key was
        // unreadable or unknown, the result is null.
        return if (bool("smartscreen.keyRead") == true && bool("smartscreen.policyKeyRead") == true) true else null
    }

    /**
     * Only an exact "1" or "0" decides; any other text or a missing value gives null.
     */
    private fun secureBootEnabled(): Boolean? = when (one("secureboot.enabled")) {
        "1" -> true
        "0" -> false
        else -> null
    }

    private fun automaticUpdatesEnabled(): Boolean? {
        val start = one("update.serviceStartType")
        // A start type of Disabled, in any case, overrides the policy and gives false.
        if (start?.equals("Disabled", ignoreCase = true) == true) return false
        // Otherwise the policy decides, where anything but "1" means enabled. With no policy, a
        // known start type gives true and an unknown one gives null. Example: start "Manual" and
        // no policy gives true.
        return one("update.noAutoUpdate")?.let { it != "1" } ?: if (start != null) true else null
    }

    /**
     * Null when the account count was not read; an empty list when accounts were read and none is
     * passwordless.
     */
    private fun passwordlessAccounts(): List<String>? =
        if (one("acct.userCount") == null) null else all("acct.passwordless") ?: emptyList()

    // Power-plan console lock first; the secure screen saver is the fallback.
    private fun lockOnWakeEnabled(): Boolean? {
        // Plan lock values are parsed as Long. 0 means no lock on wake, and any other number
        // counts as locking.
        val lockMinutes = one("power.CONSOLELOCK.ac")?.toLongOrNull()
        if (lockMinutes != null) {
            val onAc = lockMinutes != 0L
            // Without a battery, or with the battery flag unknown, battery power counts as
            // satisfied. With a battery, a missing DC value gives null, and null still passes
            // because only an explicit false fails. Example: AC "5" and DC "0" with a battery give
            // false.
            val onBattery = if (bool("power.hasBattery") == true) {
                one("power.CONSOLELOCK.dc")?.toLongOrNull()?.let { it != 0L }
            } else true
            return onAc && onBattery != false
        }
        // Used only when the plan has no AC value. A missing active flag, an inactive saver ("0")
        // or an unknown secure flag gives null, and only a secure value of "1" gives true.
        return one("lock.screenSaverActive")?.let { active ->
            if (active == "0") return@let null
            one("lock.screenSaverIsSecure") ?: return@let null
            one("lock.screenSaverIsSecure") == "1"
        }
    }

    private fun remoteAccessServices(): List<RemoteAccessService>? {
        // The RDP deny flag gates the whole list: without it the result is null even when the SSH
        // status is known.
        val denyRemote = one("rdp.denyConnections") ?: return null
        val nla = one("rdp.userAuthentication")?.let { it == "1" }
        val ssh = one("ssh.status")
        return buildList {
            // A deny value of "0" marks Remote Desktop as enabled. nla stays null when the
            // authentication value was not read.
            add(RemoteAccessService("Remote Desktop", denyRemote == "0", 3389, nla))
            // OpenSSH is listed only when its status was read. It counts as running when the
            // status equals "Running", ignoring case.
            if (ssh != null) add(RemoteAccessService("OpenSSH Server", ssh.equals("Running", ignoreCase = true), 22))
        }
    }

    private fun listeningPorts(): List<ListeningPort>? {
        if (one("port.enumerated") == null) return null
        return (all("port") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            if (field.size < 2) null
            else field[1].toIntOrNull()?.let { ListeningPort(field[0], it, field.getOrNull(2)?.ifBlank { null }) }
        }
    }

    private fun reachableFromNetwork(): List<ListeningPort>? {
        if (one("reachable.enumerated") == null) return null
        return (all("reachable") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            f.getOrNull(0)?.trim()?.toIntOrNull()?.let { port ->
                val process = f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                    ?.substringAfterLast('\\')           // file name only
                    ?.let(DisplaySafe::label)
                ListeningPort("0.0.0.0", port, process)
            }
        }
    }

    /**
     * Lines hold subject, issuer and a third field separated by tabs. A blank subject drops the
     * line, and a missing issuer or third field becomes an empty string.
     */
    private fun machineAddedRootCerts(): List<CaCertificate>? {
        if (one("machinecert.enumerated") == null) return null
        return (all("machinecert") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }?.let {
                CaCertificate(
                    DisplaySafe.label(it),
                    DisplaySafe.label(f.getOrNull(1)?.trim().orEmpty()),
                    f.getOrNull(2)?.trim().orEmpty(),
                )
            }
        }
    }

    /**
     * Each line has up to nine tab-separated fields. A blank first field or fewer than two fields
     * drops the line, and absent trailing fields give null.
     */
    private fun autoRunEntries(): List<AutoRunEntry>? {
        if (all("autorun.read").isNullOrEmpty()) return null
        return (all("autorun") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            if (field.size < 2 || field[0].isBlank()) return@mapNotNull null
            // Field 2 is capped at 200 characters for storage, but the uncapped field decides the
            // WindowsApps check. NotSigned and HashMismatch give false, Valid gives true, and
            // anything else gives null. Field 7 counts as a hash only when it is exactly 64
            // characters, and field 8 is both the presence flag and the verdict lookup path.
            AutoRunEntry(
                DisplaySafe.label(field[0]),
                field[1],
                field.getOrNull(2)?.takeIf { it.isNotBlank() }?.take(200),
                // Signature status is not judged for entries under WindowsApps.
                if (field.getOrNull(2)?.contains(WINDOWS_APPS, ignoreCase = true) == true) null
                    else when (field.getOrNull(3)) {
                        "NotSigned" -> false
                        "Valid" -> true
                        "HashMismatch" -> false
                        else -> null
                    },
                field.getOrNull(4)?.ifBlank { null },
                field.getOrNull(5)?.equals("True", ignoreCase = true),
                field.getOrNull(6)?.equals("True", ignoreCase = true),
                field.getOrNull(7)?.trim()?.takeIf { it.length == 64 },
                field.getOrNull(8)?.isNotBlank() ?: false,
                matchesKnownMalware(field.getOrNull(7)),
                verdictFor(field.getOrNull(8)),
            )
        }
    }

    /**
     * Lines need a name and a path, then three optional fields: two text values and a True/False
     * flag, followed by a 64-character hash. The antivirus verdict is looked up by the image path,
     * and the malware match by the hash.
     */
    private fun runningProcesses(): List<ProcessImage>? {
        if (one("process.enumerated") == null) return null
        return (all("process") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            val name = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val path = f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ProcessImage(
                DisplaySafe.label(name),
                path,
                f.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() },
                f.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() },
                f.getOrNull(4)?.trim()?.equals("True", ignoreCase = true),
                f.getOrNull(5)?.trim()?.takeIf { it.length == 64 },
                matchesKnownMalware(f.getOrNull(5)),
                verdictFor(f.getOrNull(1)),
            )
        }
    }

    /**
     * Null when the AI configuration scan did not run. Once it ran, both the server list and the
     * secret list may be empty.
     */
    private fun aiFacts(): AiFacts? {
        if (one("ai.configsRead") == null) return null
        // Lines are name<TAB>second<TAB>third. A blank second field becomes null, and a missing
        // third field becomes an empty string.
        val servers = (all("ai.mcpServer") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            val name = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            McpServer(
                DisplaySafe.label(name),
                f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }?.let(DisplaySafe::label),
                f.getOrNull(2)?.trim().orEmpty(),
            )
        }
        val secrets = (all("ai.configSecrets") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            val path = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Lines are path<TAB>count. A missing or non-numeric count defaults to 1.
            CredentialBearingFile(path, f.getOrNull(1)?.trim()?.toIntOrNull() ?: 1)
        }
        return AiFacts(
            servers,
            secrets,
            bool("ai.recallDisabled"),
            bool("ai.recallStorePresent"),
            intOf("ai.recallArtifacts"),
        )
    }

    /**
     * Arguments are positional, so their order must match the HardeningFacts constructor. The
     * comparisons treat a missing value differently: == "1" reads it as off, != "0" reads it as
     * on, and ?.let keeps it null. "hard.vbsRunning" feeds two arguments, checked for codes "2"
     * and "1".
     */
    private fun hardening(): HardeningFacts? {
        if (one("hard.settingsRead") == null) return null
        return HardeningFacts(
            one("hard.enableLua")?.let { it == "1" },
            one("hard.consentPrompt")?.let { it != "0" },
            one("hard.runAsPPL")?.let { it != "0" },
            one("hard.wdigest") == "1",
            one("hard.smb1") == "1",
            one("hard.llmnr") != "0",
            bool("hard.psV2Present"),
            one("hard.autoAdminLogon") == "1",
            bool("hard.autoLogonPasswordStored"),
            one("hard.winrmStatus")?.equals("Running", ignoreCase = true),
            one("hard.remoteRegistry")?.equals("Running", ignoreCase = true),
            intOf("hard.netbiosAdapters")?.let { it > 0 },
            one("hard.secureDesktop") != "0",
            vbs("hard.vbsRunning")?.contains("2"),
            vbs("hard.vbsAvailable")?.contains("2"),
            vbs("hard.vbsRunning")?.contains("1"),
            one("hard.edition")?.let { !it.startsWith("Core", ignoreCase = true) },
            one("hard.tpmStatus")?.equals("OK", ignoreCase = true),
            intOf("hard.sac"),
            if (one("hard.mitigationRead") == null) null else all("hard.mitigationOff") ?: emptyList(),
            bool("hard.smbClientSign"),
            bool("hard.smbServerSign"),
            bool("hard.smbInsecureGuest"),
            one("hard.spooler")?.equals("Running", ignoreCase = true),
            intOf("hard.sharedPrinters"),
            intOf("acct.lockoutThreshold"),
            bool("acct.builtinAdminEnabled"),
            one("hard.scriptBlockLogging") == "1",
            if (one("svc.unquotedRead") == null) null
                else (all("svc.unquoted") ?: emptyList()).map(DisplaySafe::label).distinct(),
            intOf("cred.savedRdp"),
            if (one("office.read") == null) null
                else (all("office.macroWeak") ?: emptyList()).map(DisplaySafe::label).distinct(),
        )
    }

    // Comma-separated VBS codes; null when the VBS block was not read.
    private fun vbs(key: String): List<String>? =
        if (one("hard.vbsRead") == null) null
        else one(key)?.split(',')?.map { it.trim() } ?: emptyList()

    /**
     * Trims and lowercases the path, the same normalisation applied to the antivirusVerdicts keys,
     * so case differences between probe sections still match.
     */
    private fun verdictFor(path: String?): String? =
        path?.trim()?.lowercase()?.let(antivirusVerdicts::get)

    /**
     * Gives null for a missing hash, for one that is not exactly 64 characters after trimming, or
     * before collect has set the lookup. Otherwise it returns the lookup's answer for the
     * lowercased hash.
     */
    private fun matchesKnownMalware(sha256: String?) =
        sha256?.trim()?.lowercase()?.let { value ->
            value.takeIf { it.length == 64 }?.let { hash -> knownMalware?.invoke(hash) }
        }

    /**
     * Lines are name<TAB>sha256. A line that is not exactly two fields, or whose hash is not 64
     * characters, is skipped. Names are de-duplicated after labelling, and the result is null when
     * drivers were not enumerated or no lookup was supplied.
     */
    private fun vulnerableDrivers(): List<String>? {
        if (one("driver.enumerated") == null) return null
        val vulnerable = vulnerableDriver ?: return null
        return (all("driver.loaded") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            if (field.size != 2) return@mapNotNull null
            val sha256 = field[1].trim().lowercase().takeIf { it.length == 64 } ?: return@mapNotNull null
            if (vulnerable(sha256)) DisplaySafe.label(field[0]) else null
        }.distinct()
    }

    private fun antivirusPosture(): AntivirusPosture? {
        val defender = one("av.defenderPresent") ?: return null
        // A blank Defender presence value is treated like an absent one, and the whole posture
        // becomes null.
        if (defender.isBlank()) return null
        // activelyInfected is null when threats were not read. Exclusions are listed only when
        // they are readable. PUA counts as on only for 1, and controlled folder access for 1 or 3.
        return AntivirusPosture(
            tamperProtected = bool("av.tamperProtected"),
            behaviorMonitoringOn = bool("av.behaviorMonitor"),
            ioavProtectionOn = bool("av.ioavProtection"),
            networkProtectionOn = bool("av.networkInspection"),
            antispywareOn = bool("av.antispyware"),
            totalThreatCount = intOf("av.threatsKnown"),
            activelyInfected = if (one("av.threatsRead") == null) null
                else all("av.threatActive") ?: emptyList(),
            exclusions = if (bool("av.exclusionsReadable") == true) all("av.exclusion") ?: emptyList() else null,
            potentiallyUnwantedApps = intOf("av.pua")?.let { it == 1 },
            controlledFolderAccess = intOf("av.cfa")?.let { it == 1 || it == 3 },
        )
    }

    private fun removableDrives(): List<RemovableDrive>? {
        if (one("drive.enumerated") == null) return null
        return (all("drive") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }?.let {
                // The letter gets a colon appended, so "E" becomes "E:". Encryption uses the same
                // code mapping as diskEncrypted: 1 and 5 give true, 2 and 6 give false, and
                // anything else gives null.
                RemovableDrive(
                    letter = "$it:",
                    label = f.getOrNull(1)?.trim()?.takeIf { label -> label.isNotBlank() }?.let(DisplaySafe::label),
                    fileSystem = f.getOrNull(2)?.trim()?.takeIf { fs -> fs.isNotBlank() },
                    totalBytes = f.getOrNull(3)?.trim()?.toLongOrNull(),
                    fullyEncrypted = when (f.getOrNull(4)?.trim()) {
                        "1" -> true
                        "5" -> true
                        "2" -> false
                        "6" -> false
                        else -> null
                    },
                )
            }
        }
    }

    /**
     * Lines hold name, version, publisher, first-seen key and a True/False flag. A blank name
     * drops the line, and a missing flag gives false rather than null because nullable equals
     * returns false.
     */
    private fun installedPrograms(): List<InstalledProgram>? {
        if (one("program.enumerated") == null) return null
        return (all("program") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            val name = field.getOrNull(0)?.trim().orEmpty()
            if (name.isEmpty()) null
            else InstalledProgram(
                name = DisplaySafe.label(name),
                version = field.getOrNull(1)?.trim()?.takeIf { value -> value.isNotBlank() },
                publisher = field.getOrNull(2)?.trim()?.takeIf { value -> value.isNotBlank() }?.let(DisplaySafe::label),
                firstSeenKey = field.getOrNull(3)?.trim()?.takeIf { value -> value.isNotBlank() },
                dependencyWarnings = field.getOrNull(4)?.trim().equals("True", ignoreCase = true),
            )
        }
    }

    /**
     * Lines hold browser, id, name, version, install type, enabled flag, then space-separated
     * permissions and host permissions. Browser and id are required. Example: permissions "tabs
     * storage" give ["tabs", "storage"], because empty pieces from doubled spaces are filtered
     * out.
     */
    private fun browserExtensions(): List<BrowserExtension>? {
        if (one("browser.ext.read") == null) return null
        return (all("browser.ext") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            val browser = f.getOrNull(0)?.trim().orEmpty()
            val id = f.getOrNull(1)?.trim().orEmpty()
            if (browser.isEmpty() || id.isEmpty()) null
            else BrowserExtension(
                browser = browser,
                id = id,
                // An empty name falls back to the extension id.
                name = DisplaySafe.label(f.getOrNull(2)?.trim()?.ifEmpty { id } ?: id),
                version = f.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() },
                installType = f.getOrNull(4)?.trim()?.takeIf { it.isNotBlank() }?.lowercase(),
                enabled = f.getOrNull(5)?.trim()?.equals("True", ignoreCase = true),
                permissions = f.getOrNull(6)?.trim().orEmpty().split(' ').map(String::trim).filter(String::isNotEmpty),
                hostPermissions = f.getOrNull(7)?.trim().orEmpty().split(' ').map(String::trim).filter(String::isNotEmpty),
            )
        }
    }

    /**
     * Only the four listed codes map to a value; any other or missing code gives null.
     */
    override fun diskEncrypted(): Boolean? = when (one("bitlocker.protection")) {
        "1" -> true
        "5" -> true
        "2" -> false
        "6" -> false
        else -> null
    }

    /**
     * Only whether a password is required is known here: true maps to UNKNOWN, false to NONE, and
     * an unread value to null.
     */
    override fun screenLock(): ScreenLock? = when (bool("acct.currentPasswordRequired")) {
        true -> ScreenLock.UNKNOWN
        false -> ScreenLock.NONE
        null -> null
    }

    // Longest of the AC and DC lock timeouts, each the shortest of its sources.
    override fun screenLockTimeoutSeconds(): Int? {
        val active = one("lock.screenSaverActive") == "1"
        val secure = one("lock.screenSaverIsSecure") == "1"
        val screenSaver = intOf("lock.screenSaverTimeout")?.takeIf { it > 0 }
        val inactivity = intOf("lock.inactivityPolicy")?.takeIf { it > 0 }
        // The screen-saver timeout counts only when the saver is both active and secure. Zero or
        // negative values from either source are ignored.
        val policy = listOfNotNull(if (active && secure) screenSaver else null, inactivity)

        // The AC timeout is always computed; the DC timeout only on machines that report a
        // battery.
        val ac = sourceTimeoutSeconds(policy, sleepKey = "power.STANDBYIDLE.ac", lockKey = "power.CONSOLELOCK.ac")
        val dc = if (bool("power.hasBattery") == true) {
            sourceTimeoutSeconds(policy, sleepKey = "power.STANDBYIDLE.dc", lockKey = "power.CONSOLELOCK.dc")
        } else {
            null
        }

        // When neither AC nor DC gives an answer, no secure screen saver or policy locks the
        // session either, so the timeout is unknown.
        if (ac == null && dc == null) return null
        // Example: AC 300 and DC 900 give 900. If either source never locks, its NEVER_LOCKS makes
        // the result Int.MAX_VALUE.
        return listOfNotNull(ac, dc).maxOrNull()
    }

    private fun sourceTimeoutSeconds(policy: List<Int>, sleepKey: String, lockKey: String): Int? {
        val sleepIndex = one(sleepKey)?.toLongOrNull()
        val lockIndex = one(lockKey)?.toLongOrNull()
        // Null only when this power source has no sleep value, no lock value and no policy
        // timeout.
        if (sleepIndex == null && lockIndex == null && policy.isEmpty()) return null

        // Sleep counts as a lock unless the plan's lock value is exactly 0; a missing lock value
        // still allows it. Values above Int.MAX_VALUE are clamped before conversion.
        val sleepTimeout = if (sleepIndex != null && sleepIndex > 0 && lockIndex != 0L) {
            sleepIndex.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            null
        }
        // Takes the shortest of the policy timeouts and the sleep timeout, or NEVER_LOCKS when
        // none applies. Example: policy [600], sleep 300 and lock 1 give 300, while lock 0 gives
        // 600.
        return (policy + listOfNotNull(sleepTimeout)).minOrNull() ?: NEVER_LOCKS
    }

    override fun userInstalledCaCerts(): List<CaCertificate>? {
        if (one("cert.storeRead") == null) return null
        return (all("cert") ?: emptyList()).mapNotNull { line ->
            val f = line.split('\t')
            // Lines are subject<TAB>issuer<TAB>fingerprint; lines with fewer than three fields are
            // dropped.
            if (f.size < 3) null
            else {
                // "CN=Foo, O=Bar" → "Foo"
                val subject = f[0].substringAfter("CN=").substringBefore(',').trim().ifBlank { f[0].trim() }
                // Without a "CN=" part, substringAfter returns the whole text, so the first
                // comma-separated piece is used, such as "O=Bar" from "O=Bar, C=X". A blank result
                // falls back to the full field.
                val issuer = f[1].substringAfter("CN=").substringBefore(',').trim().ifBlank { f[1].trim() }
                // Uppercased so that fingerprints compare the same regardless of the case the
                // probe printed.
                val fingerprint = f[2].trim().uppercase()
                CaCertificate(subject, issuer, fingerprint, null, false)
            }
        }
    }

    /**
     * Duplicates are removed, keeping first-occurrence order. The result is null when the probe
     * had no dns key.
     */
    override fun dnsServers(): List<String>? = all("dns")?.distinct()

    /**
     * A zero adapter count is a definite false. Otherwise the count of adapters that are up
     * decides, and a missing count gives null.
     */
    private fun onWifi(): Boolean? {
        val adapters = intOf("wifi.adapters") ?: return null
        if (adapters == 0) return false
        val up = intOf("wifi.adaptersUp") ?: return null
        return up > 0
    }

    /**
     * Needs an adapter that is up, a state of "connected" in any case, and a known auth value; any
     * missing piece gives null. The changed flag comes from the shared router verdict.
     */
    override fun wifi(): WifiSnapshot? {
        if (onWifi() != true) return null
        if (!one("wifi.state").equals("connected", ignoreCase = true)) return null
        val auth = one("wifi.auth") ?: return null
        return WifiSnapshot(
            one("wifi.ssid"),
            parseWifiSecurity(auth, one("wifi.cipher")),
            changed = routerVerdict?.changed,
        )
    }

    /**
     * An explicit no-gateway flag gives false, any gateway value gives true, and otherwise the
     * result is null.
     */
    private fun networkConnected(): Boolean? =
        if (bool("net.noGateway") == true) false else one("net.gateway")?.let { true }

    private fun routerMacSharedWith(): List<String>? {
        val table = neighbors ?: return null
        val gateway = one("net.gateway") ?: return null
        val mac = table[gateway] ?: return null
        return table.filter { (ip, m) -> m == mac && ip != gateway }.keys.sorted()
    }

    private fun hostsEntries(): List<HostsEntry>? {
        if (bool("hosts.read") != true) return null
        // Lines are address<TAB>host; a line missing either value is skipped.
        return (all("hosts.entry") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            if (field.size < 2 || field[0].isBlank() || field[1].isBlank()) null
            else HostsEntry(address = field[0].trim(), host = field[1].trim())
        }
    }

    private fun nearbyWifi(): List<NearbyWifi>? {
        if (bool("wifi.nearbyRead") != true) return null
        // Lines are ssid<TAB>auth, and an empty SSID becomes null. Security is parsed without a
        // cipher, so WEP is recognised only through a shared auth value.
        return (all("wifi.nearby") ?: emptyList()).mapNotNull { line ->
            val field = line.split('\t')
            if (field.size < 2) null
            else NearbyWifi(ssid = field[0].trim().ifEmpty { null }, security = parseWifiSecurity(field[1], null))
        }
    }

    internal fun parseWifiSecurity(auth: String, cipher: String?): WifiSecurity {
        val a = auth.trim().lowercase()
        val c = cipher?.trim()?.lowercase().orEmpty()
        // Order matters: wpa3 and wpa2 are tested before the bare wpa prefix, which would also
        // match them. Example: "WPA2-Personal" gives WPA2, and "Open" with cipher "WEP" gives WEP
        // because the WEP test runs before the OPEN test.
        return when {
            a.startsWith("wpa3") -> WifiSecurity.WPA3
            a.startsWith("wpa2") -> WifiSecurity.WPA2
            a.startsWith("wpa") -> WifiSecurity.WPA
            a == "owe" || a.contains("opportunistic") -> WifiSecurity.OWE
            a == "shared" || a.startsWith("shared") || c.startsWith("wep") -> WifiSecurity.WEP
            a == "open" && (c == "none" || c.isEmpty()) -> WifiSecurity.OPEN
            else -> WifiSecurity.UNKNOWN
        }
    }

    // First entry of ProxyServer, with any "scheme=" prefix dropped.
    override fun proxyHostPort(): Pair<String, Int>? {
        if (one("proxy.enable") != "1") return null
        val server = one("proxy.server") ?: return null
        // Example: "http=proxy.local:8080;https=proxy.local:8443" gives ("proxy.local", 8080). A
        // target with no colon fails the port parse, so the result is null.
        val target = server.split(';').firstOrNull()?.substringAfter('=') ?: return null
        val host = target.substringBeforeLast(':').trim().takeIf { it.isNotBlank() }
            ?: return null
        val port = target.substringAfterLast(':').trim().toIntOrNull() ?: return null
        return host to port
    }

    private companion object {
        // Timeout reported when no source ever locks.
        const val NEVER_LOCKS = Int.MAX_VALUE
        /**
         * Matched ignoring case against field 2 of autorun lines, whose signature status is then
         * left null.
         */
        const val WINDOWS_APPS = "\\Program Files\\WindowsApps\\"
    }
}
