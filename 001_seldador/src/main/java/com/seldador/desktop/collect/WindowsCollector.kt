/*
 * Turns the key/value rows of one PowerShell probe run into the DesktopFacts record for a Windows
 * host. The probe map is loaded lazily on first use, from the injected override or by running the
 * script. Every accessor reads that one map through one, all, bool and int. collect must run first
 * in a scan, because it stores the intel snapshot's hash checks that process, autorun and driver
 * parsing use during the same call. Most facts are gated by a marker key, so a read that never
 * happened yields null, and several lazy values (neighbours, router MAC, router verdict, model
 * scan) are computed once per collector and shared.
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
import com.seldador.core.model.GuardedBot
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
import com.seldador.desktop.WeeklyCheckup

/**
 * Windows collection — the whole surface comes from ONE read-only PowerShell
 * probe ([WindowsProbe]) that emits key/value rows. A missing `*.enumerated` /
 * `*Read` marker means that read did not happen, and the matching fact is
 * reported as null rather than as an empty, clean answer.
 */
class WindowsCollector(
    /**
     * Injected probe output by key. Null in a real scan, where [probe] runs
     * the probe script; a test may supply the rows directly.
     */
    private val probeOverride: Map<String, List<String>>? = null,
) : PlatformCollector {
    /**
     * Fixed platform tag, passed by collect as the first field of DesktopFacts.
     */
    override val os = DesktopOs.WINDOWS

    /**
     * NEVER_LOCKS is Int.MAX_VALUE so that taking the maximum of the mains and battery timeouts in
     * screenLockTimeoutSeconds keeps a never-locking source as the worst case.
     */
    private companion object {
        // Reported when a configured timeout source never locks.
        const val NEVER_LOCKS = Int.MAX_VALUE

        // Install tree of packaged (MSIX) apps; autorun entries there get no
        // signature verdict.
        const val WINDOWS_APPS = "\\Program Files\\WindowsApps\\"
    }

    /**
     * Takes the first os.build row and is null when the probe emitted none.
     */
    override fun osBuild(): String? = one("os.build")

    /**
     * Evaluated once, on the first access by any accessor, so the probe script runs at most once
     * per collector and every key is read from the same map.
     */
    private val probe: Map<String, List<String>> by lazy {
        // An injected map skips the shell call entirely, so a test never starts PowerShell.
        probeOverride ?: Shell.powershellKeyValues(WindowsProbe.SCRIPT)
    }

    /** Known-malware hash check from the current intel snapshot. */
    private var knownMalware: ((String) -> Boolean)? = null

    /** Vulnerable-driver hash check from the current intel snapshot. */
    private var vulnerableDriver: ((String) -> Boolean?)? = null

    /** Defender verdicts from the `avscan` rows, keyed by lowercase file path. */
    private val antivirusVerdicts: Map<String, String> by lazy {
        (all("avscan") ?: emptyList()).mapNotNull { row ->
            val f = row.split('\t')
            // Rows are a tab-separated path followed by a verdict, and a row missing either field
            // is dropped rather than stored with an empty value.
            val path = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val verdict = f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Lowercasing the key here pairs with verdictFor lowercasing its lookup, which makes
            // the match case-insensitive. When two rows differ only in case, toMap keeps the later
            // one.
            path.lowercase() to verdict
        }.toMap()
    }

    // Path of this app's own installed executable; its autorun entry gets no
    // signature verdict.
    private val selfExe: String? = WeeklyCheckup.installedExe()

    /** ARP-cached `IP → MAC` with the MAC in uppercase, null when the read was refused or failed. */
    private val neighbors: Map<String, String>? by lazy {
        // The explicit neighborsRead marker separates a refused ARP read (null) from a read that
        // found no entries (an empty map).
        if (bool("net.neighborsRead") != true) null
        else (all("net.neighbor") ?: emptyList()).mapNotNull { row ->
            val f = row.split('\t')
            if (f.size < 2 || f[0].isBlank() || f[1].isBlank()) null
            else f[0].trim() to f[1].trim().uppercase()
        }.toMap()
    }

    /** MAC currently answering for the default gateway, or null. */
    private val routerMac: String? by lazy { one("net.gateway")?.let { neighbors?.get(it) } }

    /** [ModelFileScan] result, computed once per scan. Null on an injected probe
     *  and when the walk itself could not run. */
    private val modelScan: ModelFileScan.Result? by lazy {
        // An injected probe skips the file walk, so a test never walks the real disk. Any
        // exception thrown by the walk becomes null, which aiFacts passes on as unknown unsafe and
        // scanned counts.
        if (probeOverride != null) null else runCatching { ModelFileScan.scan() }.getOrNull()
    }

    /** First-trust verdict for the connected router, or null when not on Wi-Fi. */
    private val routerVerdict: NetworkBaseline.Verdict? by lazy {
        // compareAndRemember both checks and records the SSID and MAC pair. Holding its result
        // lazily means the pair is recorded at most once per collector, even though collect and
        // wifi both read this value.
        if (onWifi() != true) null else NetworkBaseline.compareAndRemember(one("wifi.ssid"), routerMac)
    }

    /**
     * A single-valued key takes its first row, and any later rows with the same key are ignored.
     */
    private fun one(key: String): String? = probe[key]?.firstOrNull()

    /**
     * Returns null when the key is absent, and callers treat that differently from an empty list.
     */
    private fun all(key: String): List<String>? = probe[key]

    /**
     * Leaves the text-to-boolean conversion to Shell.parseBoolean, and an absent key passes null
     * in.
     */
    private fun bool(key: String): Boolean? = Shell.parseBoolean(one(key))

    /**
     * Non-numeric text becomes null, so a malformed count reads as unknown rather than zero.
     */
    private fun int(key: String): Int? = one(key)?.toIntOrNull()

    /**
     * Builds DesktopFacts in one positional constructor call, so the argument order below must
     * match the DesktopFacts parameter order exactly.
     */
    override fun collect(intel: DesktopIntelSnapshot): DesktopFacts {
        // The hash checks are stored before any parsing, because runningProcesses, autoRunEntries
        // and vulnerableDrivers read them during this same call.
        knownMalware = intel.isKnownMalware
        vulnerableDriver = intel.isVulnerableDriver
        // Firewall profiles as (name, enabled); empty when they were not enumerated.
        val firewallProfiles: List<Pair<String, Boolean>> =
            if (one("fw.enumerated") == null) emptyList()
            else all("fw.profile")?.mapNotNull { row ->
                val f = row.split('\t')
                // Only rows with exactly two fields count. A state that Shell.parseBoolean cannot
                // read drops the profile rather than counting it as off.
                if (f.size != 2) null else Shell.parseBoolean(f[1])?.let { f[0] to it }
            } ?: emptyList()

        // Firewall state becomes null when the profile list is empty, so an enumerated but
        // unparseable set reads as unknown. For example, Domain on and Public off give all-enabled
        // false and the disabled list [Public].
        return DesktopFacts(
            os,
            osBuild(),
            onWifi(),
            int("avscan.unscanned"),
            networkConnected(),
            routerMacSharedWith(),
            routerVerdict?.firstSeen,
            hostsEntries(),
            nearbyWifi(),
            one("proxy.pac") ?: one("proxy.pacMachine"),
            bool("proxy.settingsRead"),
            if (firewallProfiles.isEmpty()) null
                else firewallProfiles.all { it.second },
            if (firewallProfiles.isEmpty()) null
                else firewallProfiles.filterNot { it.second }.map { it.first },
            antivirusProduct(),
            antivirusRealtime(),
            int("av.signatureAgeDays"),
            smartScreenEnabled(),
            secureBootEnabled(),
            null,
            automaticUpdatesEnabled(),
            if (one("update.pendingRead") == null) null else int("update.pendingCount"),
            int("update.daysSinceLast"),
            bool("acct.sessionIsAdmin"),
            if (one("acct.adminEnumerated") == null) null else all("acct.admin") ?: emptyList(),
            passwordlessAccounts(),
            bool("acct.guestEnabled"),
            lockOnWakeEnabled(),
            remoteAccessServices(),
            listeningPorts(),
            autoRunEntries(),
            bool("usb.autorunBlocked"),
            removableDrives(),
            all("usbdevice")
                ?.map { DisplaySafe.label(it) }
                ?.distinct()
                ?.sorted(),
            // Failed and denied autorun sources only count once any root was read.
            if (all("autorun.read").isNullOrEmpty()) null else all("autorun.failed") ?: emptyList(),
            if (all("autorun.read").isNullOrEmpty()) null
                else all("autorun.denied").orEmpty().map { DisplaySafe.label(it) }.distinct(),
            reachableFromNetwork(),
            int("reachable.unattributed"),
            machineAddedRootCerts(),
            runningProcesses(),
            int("process.pathUnreadable"),
            // The probe's hash self-test must yield a full SHA-256 hex digest.
            one("hash.selfTest")?.let { it.length == 64 },
            aiFacts(),
            hardening(),
            antivirusPosture(),
            browserExtensions(),
            if (one("browser.ext.read") == null) null
                else all("browser.ext.unread").orEmpty().map { DisplaySafe.label(it) }.distinct(),
            // The completion marker is the probe's last key: without it the
            // output cannot be trusted as a full read.
            probe.isNotEmpty() && one("probe.complete") != null,
            Shell.lastRunTruncated,
            one("ps.languageMode"),
            installedPrograms(),
            vulnerableDrivers(),
        )
    }

    /** The registered antivirus, or Microsoft Defender when only Defender was found. */
    private fun antivirusProduct(): String? =
        one("av.registered")
            ?: if (one("av.defenderPresent") != null) "Microsoft Defender" else null

    /** Defender's realtime state; null when a third-party product is registered. */
    private fun antivirusRealtime(): Boolean? {
        // When any product other than Defender is registered, Defender's own realtime flag does
        // not describe the active protection, so the function returns null.
        val registered = one("av.registered")
        // The Windows Defender and Microsoft Defender display-name prefixes both count as
        // Defender. When nothing is registered, the Defender flag is still used.
        if (registered != null && !registered.startsWith("Windows Defender") && !registered.startsWith("Microsoft Defender")) return null
        return bool("av.realtimeEnabled")
    }

    /**
     * Sources are tried from strongest to weakest: group policy, then the Explorer setting, then
     * an inference from both keys being readable with no value set.
     */
    private fun smartScreenEnabled(): Boolean? {
        // A policy value wins: nonzero on, zero off.
        one("smartscreen.policy")?.let { return it != "0" }
        // Explorer setting; an unrecognised value decides nothing.
        one("smartscreen.explorer")?.lowercase()?.let {
            // A present but unrecognised Explorer value returns null at once instead of falling
            // through to the default-on inference below.
            when (it) {
                "requireadmin", "prompt", "warn", "block" -> return true
                "off" -> return false
                else -> return null
            }
        }
        // No value anywhere, but both keys were readable.
        return if (bool("smartscreen.keyRead") == true &&
            bool("smartscreen.policyKeyRead") == true) true else null
    }

    /**
     * Only the exact strings "1" and "0" decide, and any other or absent value is unknown.
     */
    private fun secureBootEnabled(): Boolean? = when (one("secureboot.enabled")) {
        "1" -> true
        "0" -> false
        else -> null
    }

    /** Disabled update service means off; otherwise the NoAutoUpdate policy decides. */
    private fun automaticUpdatesEnabled(): Boolean? {
        val start = one("update.serviceStartType")
        // A Disabled service returns false before the policy value is even read.
        if (start != null && start.equals("Disabled", ignoreCase = true)) return false
        // A NoAutoUpdate value of "1" turns updates off, and any other present value leaves them
        // on.
        one("update.noAutoUpdate")?.let { return it != "1" }
        // With no policy value, a readable start type that is not Disabled means on. With nothing
        // read at all, the answer is unknown.
        return if (one("update.serviceStartType") != null) true else null
    }

    private fun passwordlessAccounts(): List<String>? {
        // acct.userCount is used only as the marker that accounts were enumerated, and its value
        // is never read here.
        if (one("acct.userCount") == null) return null
        // When accounts were enumerated but there are no passwordless rows, the result is an empty
        // list rather than null.
        return all("acct.passwordless") ?: emptyList()
    }

    /**
     * Whether waking the machine requires signing in: the power scheme's
     * CONSOLELOCK setting (battery setting only on machines with a battery),
     * else a secure screen saver.
     */
    private fun lockOnWakeEnabled(): Boolean? {
        // CONSOLELOCK readings are parsed as Long, and a nonzero value means waking requires
        // sign-in.
        val ac = one("power.CONSOLELOCK.ac")?.toLongOrNull()
        val dc = one("power.CONSOLELOCK.dc")?.toLongOrNull()
        if (ac != null) {
            val hasBattery = bool("power.hasBattery") == true
            // Mains must require sign-in, and on a machine with a battery the battery setting must
            // too unless it was not read. For example, ac=1 and dc=0 give false on a laptop but
            // true on a desktop.
            return ac != 0L && (!hasBattery || dc == null || dc != 0L)
        }
        // Without power-scheme readings, an active screen saver decides through its secure flag.
        // An active saver whose secure flag was not read is unknown.
        val active = one("lock.screenSaverActive")
        if (active != null && active != "0") {
            val secure = one("lock.screenSaverIsSecure") ?: return null
            return secure == "1"
        }
        // No power reading and no active screen saver leave the answer unknown rather than false.
        return null
    }

    private fun aiFacts(): AiFacts? {
        // ai.configsRead gates the whole block, so without it no AI fact is reported at all.
        if (one("ai.configsRead") == null) return null
        // MCP rows are name, optional command and scope. The command passes through DisplaySafe,
        // while the scope is kept raw and defaults to an empty string.
        val mcp = all("ai.mcpServer")?.mapNotNull { row ->
            val f = row.split('\t')
            val name = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            McpServer(
                DisplaySafe.label(name),
                f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }?.let {
                    DisplaySafe.label(it)
                },
                f.getOrNull(2)?.trim().orEmpty(),
            )
        } ?: emptyList()
        val secrets = all("ai.configSecrets")?.mapNotNull { row ->
            val f = row.split('\t')
            val path = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // A secrets row without a readable count is taken as one secret found in that file.
            CredentialBearingFile(path, f.getOrNull(1)?.trim()?.toIntOrNull() ?: 1)
        } ?: emptyList()
        val recallDisabled = bool("ai.recallDisabled")
        val recallStorePresent = bool("ai.recallStorePresent")
        val recallArtifacts = int("ai.recallArtifacts")
        // Null when the guard state was not read; an unknown mode counts as "block".
        val guardBots = if (one("ai.guardRead") == null) null
            else all("ai.guardBot").orEmpty().mapNotNull { row ->
                val f = row.split('\t')
                // Rows without a name are dropped, and the fifteen tab fields map positionally
                // onto GuardedBot. Missing counts default to zero, missing doubles to null, and
                // the last flag is true only for the text True.
                val name = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                GuardedBot(
                    DisplaySafe.label(name),
                    f.getOrNull(1)?.trim()?.lowercase()
                        ?.takeIf { it == "block" || it == "monitor" } ?: "block",
                    f.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() },
                    f.getOrNull(3)?.trim()?.toIntOrNull() ?: 0,
                    f.getOrNull(4)?.trim()?.toIntOrNull() ?: 0,
                    f.getOrNull(5)?.trim()?.toIntOrNull() ?: 0,
                    f.getOrNull(6)?.trim()?.takeIf { it.isNotBlank() },
                    f.getOrNull(7)?.trim()?.takeIf { it.isNotBlank() }
                        ?.let { DisplaySafe.label(it) },
                    f.getOrNull(8)?.trim()?.takeIf { it.isNotBlank() }
                        ?.let { DisplaySafe.label(it) },
                    f.getOrNull(9)?.trim()?.toDoubleOrNull(),
                    f.getOrNull(10)?.trim()?.toDoubleOrNull(),
                    f.getOrNull(11)?.trim()?.takeIf { it.isNotBlank() },
                    f.getOrNull(12)?.trim()?.toIntOrNull() ?: 0,
                    f.getOrNull(13)?.trim()?.toIntOrNull() ?: 0,
                    f.getOrNull(14)?.trim().equals("True", ignoreCase = true),
                )
            }
        // Both values come from the same single lazy walk, so they are null together when it did
        // not run.
        val unsafe = modelScan?.unsafe
        val runtimeFilesScanned = modelScan?.scanned
        // Names are sanitised before the blank filter, then deduplicated and sorted so the list
        // keeps a stable order across scans.
        val installedAiApps = if (one("ai.appsRead") == null) null
            else all("ai.app").orEmpty()
                .map { DisplaySafe.label(it.trim()) }
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
        // Launch fingerprint per "scope|name", compared against the stored baseline.
        val mcpCurrent = all("ai.mcpServer").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            // The ai.mcpServer rows are read a second time here. Rows without a hash in field 3
            // are left out of the fingerprint map, and the key is prefixed with the scope from
            // field 2, so scope user and name fs give "user|fs".
            val name = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val hash = f.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            ("${f.getOrNull(2)?.trim().orEmpty()}|$name") to hash
        }.toMap()
        // Reported changes drop the scope prefix and keep only the text after the last "|". A null
        // answer from the baseline passes through as unknown.
        val mcpChanges = mcpChanges(mcpCurrent)?.map {
            DisplaySafe.label(it.substringAfterLast('|'))
        }
        // Arguments are positional and must follow the AiFacts parameter order.
        return AiFacts(mcp, secrets,
            recallDisabled,
            recallStorePresent,
            recallArtifacts, guardBots,
            unsafe, runtimeFilesScanned,
            installedAiApps, mcpChanges)
    }

    /** Hardening settings; `hard.settingsRead` gates the whole set. */
    private fun hardening(): HardeningFacts? {
        // Every setting below depends on this marker. Individual keys may still be absent, and
        // what absence means differs from field to field.
        if (one("hard.settingsRead") == null) return null
        // EnableLUA counts as on only at exactly "1", whereas the consent prompt and RunAsPPL
        // treat any value other than "0" as on and stay null when absent.
        val enableLua   = one("hard.enableLua")?.let { it == "1" }
        val consentPrompt = one("hard.consentPrompt")?.let { it != "0" }
        val runAsPPL    = one("hard.runAsPPL")?.let { it != "0" }
        // An absent value is reported as false for WDigest, SMB1, auto admin logon and
        // script-block logging.
        val wdigest     = one("hard.wdigest")?.let { it == "1" } ?: false
        val smb1        = one("hard.smb1")?.let { it == "1" } ?: false
        // An absent value is reported as true for LLMNR and for the secure desktop.
        val llmnr       = one("hard.llmnr")?.let { it != "0" } ?: true
        val psV2        = Shell.parseBoolean(one("hard.psV2Present"))
        val autoAdmin   = one("hard.autoAdminLogon")?.let { it == "1" } ?: false
        val autoLogonPw = Shell.parseBoolean(one("hard.autoLogonPasswordStored"))
        val winrmRunning = one("hard.winrmStatus")?.equals("Running", true)
        val remoteReg   = one("hard.remoteRegistry")?.equals("Running", true)
        // NetBIOS counts as on when at least one adapter reports it.
        val nbtOn       = int("hard.netbiosAdapters")?.let { it > 0 }
        val secureDesktop = one("hard.secureDesktop")?.let { it != "0" } ?: true
        // VBS service codes: 2 = VBS itself, 1 = HVCI.
        val vbsRun      = vbs("hard.vbsRunning")?.contains("2")
        val vbsAvail    = vbs("hard.vbsAvailable")?.contains("2")
        val hvciRun     = vbs("hard.vbsRunning")?.contains("1")
        // An edition name starting with Core, in any case, gives false, and any other edition
        // gives true.
        val notCore     = one("hard.edition")?.let { !it.startsWith("Core", true) }
        val tpmOk       = one("hard.tpmStatus")?.equals("OK", true)
        val sac         = int("hard.sac")
        // Null only when the mitigation marker is missing. A read with no rows gives an empty
        // list.
        val mitigationOff = if (one("hard.mitigationRead") == null) null else all("hard.mitigationOff") ?: emptyList()
        val smbSigning = bool("hard.smbClientSign")
        val smbServerSigning = bool("hard.smbServerSign")
        val smbInsecureGuest = bool("hard.smbInsecureGuest")
        val printSpooler = one("hard.spooler")?.equals("Running", true)
        val sharedPrinters = int("hard.sharedPrinters")
        val lockoutThreshold = int("acct.lockoutThreshold")
        val adminEnabled = bool("acct.builtinAdminEnabled")
        val scriptBlockLogging = one("hard.scriptBlockLogging")?.let { it == "1" } ?: false
        // Unquoted service paths and weak Office macro entries follow the same marker rule, and
        // each entry is sanitised and deduplicated.
        val unquotedSvcPaths = if (one("svc.unquotedRead") == null) null else all("svc.unquoted")?.map { DisplaySafe.label(it) }?.distinct() ?: emptyList()
        val savedRdp          = int("cred.savedRdp")
        val officeMacroWeak = if (one("office.read") == null) null else all("office.macroWeak")?.map { DisplaySafe.label(it) }?.distinct() ?: emptyList()
        // Arguments are positional and must follow the HardeningFacts parameter order.
        return HardeningFacts(enableLua, consentPrompt,
            runAsPPL, wdigest, smb1, llmnr,
            psV2, autoAdmin,
            autoLogonPw, winrmRunning,
            remoteReg, nbtOn,
            secureDesktop, vbsRun, vbsAvail, hvciRun,
            notCore, tpmOk, sac,
            mitigationOff,
            smbSigning,
            smbServerSigning,
            smbInsecureGuest,
            printSpooler,
            sharedPrinters,
            lockoutThreshold,
            adminEnabled,
            scriptBlockLogging,
            unquotedSvcPaths,
            savedRdp, officeMacroWeak)
    }

    /** Values from the comma list behind a `vbs*` key; null while the VBS
     *  state was not read. */
    private fun vbs(key: String): List<String>? {
        // The shared marker makes every vbs key null together when the VBS state was not read.
        if (one("hard.vbsRead") == null) return null
        // Values are trimmed after splitting, so "1, 2" yields ["1", "2"]. An absent key after a
        // successful read gives an empty list.
        return one(key)?.split(',')?.map { it.trim() } ?: emptyList()
    }

    /** Defender configuration, null when Defender's presence was not read. */
    private fun antivirusPosture(): AntivirusPosture? {
        // A blank presence value counts as unread, the same as an absent one, so the whole posture
        // is skipped.
        if (one("av.defenderPresent").isNullOrBlank()) return null
        val tamperOn = bool("av.tamperProtected")
        val bmonOn = bool("av.behaviorMonitor")
        val ioavOn = bool("av.ioavProtection")
        val nisOn = bool("av.networkInspection")
        val antispywareOn = bool("av.antispyware")
        val threatsKnown = int("av.threatsKnown")
        // Null means "could not read", never "read, found none".
        val activeThreats = if (one("av.threatsRead") == null) null else all("av.threatActive") ?: emptyList()
        val puaBlocks = int("av.pua")?.let { it == 1 } // null ≠ false (absent = unconfigured)
        // Controlled folder access counts as on at 1 or 3.
        val cfaOn = int("av.cfa")?.let { it == 1 || it == 3 }
        // ASR rule ids (lowercase) whose action is 1 or 6.
        val asr = if (one("asr.read") == null) null else all("asr.rule").orEmpty()
            .mapNotNull { r -> r.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().lowercase() to it[1].trim() } }
            .toMap()
            .filterValues { it == "1" || it == "6" }
            .keys
        // Exclusions need an explicit true readable flag. A false or absent flag gives null, so an
        // unreadable list is never reported as empty.
        val exclusions = if (bool("av.exclusionsReadable") == true) all("av.exclusion") ?: emptyList() else null
        // For the ASR set built above, rows without "=" are dropped and a duplicate rule id keeps
        // its last action. For example, "ABC = 1" becomes the enabled id abc.
        return AntivirusPosture(
            tamperOn,
            bmonOn,
            ioavOn,
            nisOn,
            antispywareOn,
            threatsKnown,
            activeThreats,
            exclusions,
            puaBlocks,
            cfaOn,
            asr,
        )
    }

    /** Removable drives, null when they were not enumerated. */
    private fun removableDrives(): List<RemovableDrive>? {
        // A row with an empty drive letter is dropped, and every kept letter gets a colon
        // appended.
        if (one("drive.enumerated") == null) return null
        return all("drive").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            val letter = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            // Field 4 uses the same code mapping as diskEncrypted: 1 or 5 give true, 2 or 6 give
            // false, and anything else gives null.
            RemovableDrive(
                "$letter:",
                f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                    ?.let { DisplaySafe.label(it) },
                f.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() },
                f.getOrNull(3)?.trim()?.toLongOrNull(),
                when (f.getOrNull(4)?.trim()) {
                    "1", "5" -> true; "2", "6" -> false; else -> null
                },
            )
        }
    }

    /** Installed programs, null when they were not enumerated. */
    private fun installedPrograms(): List<InstalledProgram>? {
        // Rows without a name are dropped. Field 4 is true only for the text True, so an absent or
        // other value reads false, not null.
        if (one("program.enumerated") == null) return null
        return all("program").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            val name = f.getOrNull(0)?.trim().orEmpty()
            if (name.isEmpty()) return@mapNotNull null
            InstalledProgram(
                DisplaySafe.label(name),
                f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() },
                f.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() }
                    ?.let { DisplaySafe.label(it) },
                f.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() },
                f.getOrNull(4)?.trim()?.equals("True", true) ?: false,
            )
        }
    }

    private fun browserExtensions(): List<BrowserExtension>? {
        // Rows need both a browser and an id. Fields 6 and 7 are space-separated lists with empty
        // items removed, so a missing field becomes an empty list.
        if (one("browser.ext.read") == null) return null
        return all("browser.ext").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            val browserRaw = f.getOrNull(0)?.trim().orEmpty()
            val idRaw = f.getOrNull(1)?.trim().orEmpty()
            if (browserRaw.isEmpty() || idRaw.isEmpty()) return@mapNotNull null
            // An extension without a name is shown by its id.
            // Field 4 is lowercased, and field 5 stays null when absent, unlike installedPrograms,
            // where a missing flag reads false.
            BrowserExtension(
                browserRaw,
                idRaw,
                DisplaySafe.label(f.getOrNull(2)?.trim().orEmpty().ifEmpty { idRaw }),
                f.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() },
                f.getOrNull(4)?.trim()?.takeIf { it.isNotBlank() }?.lowercase(),
                f.getOrNull(5)?.trim()?.equals("True", true),
                (f.getOrNull(6)?.trim().orEmpty()).split(' ').map(String::trim).filter(String::isNotEmpty),
                (f.getOrNull(7)?.trim().orEmpty()).split(' ').map(String::trim).filter(String::isNotEmpty),
            )
        }
    }

    /**
     * Loaded drivers whose SHA-256 the intel snapshot confirms as vulnerable.
     * Null when drivers were not enumerated or no driver intel is loaded.
     */
    private fun vulnerableDrivers(): List<String>? {
        // There are two gates: drivers must have been enumerated, and collect must have stored a
        // driver check from the intel snapshot.
        if (one("driver.enumerated") == null) return null
        val confirm = vulnerableDriver ?: return null
        return all("driver.loaded").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            if (f.size != 2) return@mapNotNull null
            // A hash that is not 64 characters after trimming is skipped instead of looked up.
            val sha = f[1].trim().lowercase().takeIf { it.length == 64 } ?: return@mapNotNull null
            // The check may answer null for unknown, so only an explicit true reports the driver.
            // Duplicate names are merged afterwards.
            if (confirm(sha) == true) DisplaySafe.label(f[0]) else null
        }.distinct()
    }

    private fun runningProcesses(): List<ProcessImage>? {
        // Name and path are both required. The name is sanitised, while the path stays raw for the
        // Defender verdict lookup.
        if (one("process.enumerated") == null) return null
        return all("process").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            val name = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val path = f.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Field 5 is kept as the hash only at 64 characters. matchesKnownMalware receives the
            // raw field and applies the same length rule after trimming and lowercasing.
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

    /** Autorun entries, null when no autorun root could be read. */
    private fun autoRunEntries(): List<AutoRunEntry>? {
        // Null only when no autorun root was read. A read root with no entries gives an empty
        // list.
        if (all("autorun.read").isNullOrEmpty()) return null
        return all("autorun").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            if (f.size < 2 || f[0].isBlank()) return@mapNotNull null
            val safeName = DisplaySafe.label(f[0])
            // The raw command is cut to its first 200 characters, and a blank command becomes
            // null.
            val location = f[1]; val rawCommand = f.getOrNull(2)?.takeIf { it.isNotBlank() }?.take(200)
            // The signature verdict maps Valid to true and NotSigned or HashMismatch to false,
            // while other statuses stay null. Field 8 serves as the path for the self check, the
            // has-path flag and the Defender verdict lookup.
            AutoRunEntry(
                safeName,
                location, rawCommand,
                // Packaged apps and this app's own executable get no signature verdict.
                if (f.getOrNull(2)?.contains(WINDOWS_APPS, true) == true) null
                else if (selfExe != null && f.getOrNull(8)?.equals(selfExe, true) == true) null
                else when (f.getOrNull(3)) { "NotSigned" -> false; "Valid" -> true; "HashMismatch" -> false; else -> null },
                f.getOrNull(4)?.takeIf { it.isNotBlank() },
                f.getOrNull(5)?.equals("True", ignoreCase = true),
                f.getOrNull(6)?.equals("True", ignoreCase = true),
                f.getOrNull(7)?.trim()?.takeIf { it.length == 64 },
                f.getOrNull(8)?.isNotBlank() ?: false,
                matchesKnownMalware(f.getOrNull(7)),
                verdictFor(f.getOrNull(8)),
            )
        }
    }

    /**
     * Remote Desktop and, when its service exists, OpenSSH Server. Null when
     * the Remote Desktop setting could not be read.
     */
    private fun remoteAccessServices(): List<RemoteAccessService>? {
        // The deny value is required, and "0" means connections are allowed, so Remote Desktop is
        // reported as enabled.
        val deny = one("rdp.denyConnections") ?: return null
        // NLA counts as on only at exactly "1" and is null when not read.
        val nla = one("rdp.userAuthentication")?.let { it == "1" }
        val sshState = one("ssh.status")
        // The ports are fixed at 3389 and 22 and are not read from the host.
        return buildList {
            add(RemoteAccessService("Remote Desktop", deny == "0", 3389, nla))
            // A running sshd service is the enabled signal.
            if (sshState != null) add(RemoteAccessService("OpenSSH Server",
                sshState.equals("Running", ignoreCase = true), 22))
        }
    }

    /** Listening ports, null when they were not enumerated. */
    private fun listeningPorts(): List<ListeningPort>? {
        // Rows need an address and a port. A non-numeric port drops the row, and the optional
        // third field is kept raw.
        if (one("port.enumerated") == null) return null
        return all("port").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            if (f.size < 2) return@mapNotNull null
            ListeningPort(f[0], f[1].toIntOrNull() ?: return@mapNotNull null,
                f.getOrNull(2)?.takeIf { it.isNotBlank() })
        }
    }

    /** Ports reachable from the network, with the owning executable's file name. */
    private fun reachableFromNetwork(): List<ListeningPort>? {
        if (one("reachable.enumerated") == null) return null
        return all("reachable").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            val port = f.getOrNull(0)?.trim()?.toIntOrNull() ?: return@mapNotNull null
            ListeningPort(
                "0.0.0.0",
                port,
                f.getOrNull(1)?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?.substringAfterLast('\\')
                    ?.let { DisplaySafe.label(it) },
            )
        }
    }

    /** Roots added to the machine's trusted root store; null when the store was not read. */
    private fun machineAddedRootCerts(): List<CaCertificate>? {
        // Rows need a subject. The issuer is sanitised even when empty, and the third field stays
        // raw.
        if (one("machinecert.enumerated") == null) return null
        return all("machinecert").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            val subject = f.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CaCertificate(
                DisplaySafe.label(subject),
                DisplaySafe.label(f.getOrNull(1)?.trim().orEmpty()),
                f.getOrNull(2)?.trim().orEmpty(),
            )
        }
    }

    /**
     * Codes 1 or 5 mean encrypted and 2 or 6 mean not encrypted. Any other or absent value is
     * unknown.
     */
    override fun diskEncrypted(): Boolean? = when (one("bitlocker.protection")) {
        "1", "5" -> true
        "2", "6" -> false
        else -> null
    }

    /** No password means no lock; with one, the lock kind stays unknown. */
    override fun screenLock(): ScreenLock? = when (bool("acct.currentPasswordRequired")) {
        // A password is required only as far as true goes, so true cannot tell which lock kind
        // applies and maps to UNKNOWN.
        false -> ScreenLock.NONE
        true -> ScreenLock.UNKNOWN
        null -> null
    }

    /** User CA certificates as (subject CN, issuer CN, uppercase thumbprint). */
    override fun userInstalledCaCerts(): List<CaCertificate>? {
        // Rows need three fields. Each name keeps the text after "CN=" up to the first comma,
        // falling back to the whole trimmed field when that text is blank, so "CN=Foo, O=Bar"
        // gives Foo.
        if (one("cert.storeRead") == null) return null
        return all("cert").orEmpty().mapNotNull { row ->
            val f = row.split('\t'); if (f.size < 3) return@mapNotNull null
            CaCertificate(f[0].substringAfter("CN=").substringBefore(',').trim().ifBlank { f[0].trim() },
                f[1].substringAfter("CN=").substringBefore(',').trim().ifBlank { f[1].trim() }, f[2].trim().uppercase(),
                null, false)
        }
    }

    /** Host DNS servers, or null when adapter enumeration was refused. */
    override fun dnsServers(): List<String>? = all("dns")?.distinct()

    /** True only when a Wi-Fi adapter is up; false when there is none. */
    private fun onWifi(): Boolean? {
        // An absent adapter count is unknown, and zero adapters is a definite false. Otherwise the
        // up count must have been read and be above zero.
        val present = int("wifi.adapters") ?: return null
        if (present == 0) return false
        return (int("wifi.adaptersUp") ?: return null) > 0
    }

    /** The connected Wi-Fi network — no BSSID enumeration. */
    override fun wifi(): WifiSnapshot? {
        // An up adapter, a connected state and an auth value must all be present, and any one
        // missing yields no snapshot.
        if (onWifi() != true) return null
        if (!one("wifi.state").equals("connected", ignoreCase = true)) return null
        val auth = one("wifi.auth") ?: return null
        val ssid = one("wifi.ssid")
        // The changed flag comes from the same lazy router verdict whose firstSeen value collect
        // reports.
        return WifiSnapshot(ssid, parseWifiSecurity(auth, one("wifi.cipher")),
            null, // the host never enumerates BSSIDs
            routerVerdict?.changed)
    }

    /** False when the probe found no gateway, true when it found one, else null. */
    private fun networkConnected(): Boolean? {
        // An explicit no-gateway flag wins. A known gateway means connected, and neither leaves
        // the answer unknown.
        if (bool("net.noGateway") == true) return false
        return if (one("net.gateway") != null) true else null
    }

    /** Other neighbour IPs answering with the router's MAC, or null when unknown. */
    private fun routerMacSharedWith(): List<String>? {
        val table = neighbors ?: return null  // ARP read refused or failed
        val gw = one("net.gateway") ?: return null
        val mac = table[gw] ?: return null    // gateway not in the ARP cache
        return table.filter { (ip, m) -> m == mac && ip != gw }.keys.sorted()
    }

    /** Changed MCP server entries since the stored baseline. */
    private fun mcpChanges(current: Map<String, String>): List<String>? =
        // No test may publish into the operator's permanent baseline.
        if (probeOverride != null) emptyList() else McpBaseline.compareAndRemember(current)

    /** Hosts-file entries, or null when the file was not read. */
    private fun hostsEntries(): List<HostsEntry>? {
        // The file is read only when its marker is explicitly true. Rows need both an address and
        // a host, and both are trimmed.
        if (bool("hosts.read") != true) return null
        return all("hosts.entry").orEmpty().mapNotNull { row ->
            val f = row.split('\t')
            if (f.size < 2 || f[0].isBlank() || f[1].isBlank()) null
            else HostsEntry(f[0].trim(), f[1].trim())
        }
    }

    /** Nearby networks, or null when the scan was not read. An empty SSID
     *  (hidden network) is reported as null. */
    private fun nearbyWifi(): List<NearbyWifi>? {
        // Rows need an SSID and an auth value. Nearby networks carry no cipher, so only the auth
        // value decides the security kind.
        if (bool("wifi.nearbyRead") != true) return null
        return all("wifi.nearby").orEmpty().mapNotNull { row ->
            val f = row.split('\t'); if (f.size < 2) return@mapNotNull null
            NearbyWifi(f[0].trim().takeIf { it.isNotEmpty() }, parseWifiSecurity(f[1], null))
        }
    }

    /**
     * Windows reports the AUTHENTICATION method, not the transport cipher.
     * OWE counts as its own kind; an unrecognised or empty auth field is
     * UNKNOWN — never a fabricated OPEN verdict.
     */
    internal fun parseWifiSecurity(auth: String, cipher: String?): WifiSecurity {
        // Order matters: the wpa3 and wpa2 tests must come before the plain wpa prefix, which they
        // also match. For example, "WPA2-Personal" lowercases to "wpa2-personal" and returns WPA2.
        val a = auth.trim().lowercase()
        val c = cipher?.trim()?.lowercase().orEmpty()
        return when {
            a.startsWith("wpa3") -> WifiSecurity.WPA3
            a.startsWith("wpa2") -> WifiSecurity.WPA2
            a.startsWith("wpa") -> WifiSecurity.WPA
            a == "owe" || a.contains("opportunistic") -> WifiSecurity.OWE
            // WEP is matched from shared auth or from a cipher starting with wep. This test runs
            // before the open test, so open auth with a WEP cipher is reported as WEP.
            a == "shared" || a.startsWith("shared") || c.startsWith("wep") -> WifiSecurity.WEP
            // Open auth needs an empty or "none" cipher, and open with any other cipher falls
            // through to UNKNOWN.
            a == "open" && (c == "none" || c.isEmpty()) -> WifiSecurity.OPEN
            else -> WifiSecurity.UNKNOWN
        }
    }

    /** The user's manual WinINET proxy as host:port, or null if not enabled. */
    override fun proxyHostPort(): Pair<String, Int>? {
        // Only an enable value of exactly "1" counts, and the server string must then yield both a
        // host and a port.
        if (one("proxy.enable") != "1") return null
        val server = one("proxy.server") ?: return null
        // Accept both `host:port` (uniform) and `http=host:port;...` (per-protocol).
        val first = server.split(';').firstOrNull()?.substringAfter('=') ?: return null
        // Splitting at the last colon keeps a host that itself contains colons. A missing or
        // non-numeric port returns null.
        val host = first.substringBeforeLast(':').trim().takeIf { it.isNotEmpty() } ?: return null
        val port = first.substringAfterLast(':').trim().toIntOrNull() ?: return null
        return host to port
    }

    /**
     * Seconds until the screen locks: the shortest of a secure screen saver,
     * the inactivity policy and system sleep (when waking requires sign-in),
     * taken as the worse of mains and battery. [NEVER_LOCKS] when a power
     * source has readings but none of them locks.
     */
    override fun screenLockTimeoutSeconds(): Int? {
        // The screen saver and policy timeouts apply to both power sources, and values of zero or
        // less are dropped.
        val ssActive = one("lock.screenSaverActive") == "1"
        val ssSecure = one("lock.screenSaverIsSecure") == "1"
        val ssTimeout = int("lock.screenSaverTimeout")?.takeIf { it > 0 }
        val policy = int("lock.inactivityPolicy")?.takeIf { it > 0 }
        // The screen saver timeout is counted only when the saver is both active and secure.
        val common = listOfNotNull(if (ssActive && ssSecure) ssTimeout else null, policy)
        // source returns null only when it has nothing at all: no sleep reading, no lock reading
        // and no common timeout.
        fun source(common: List<Int>, sleepKey: String, lockKey: String): Int? {
            val sleep = one(sleepKey)?.toLongOrNull(); val lockReading = one(lockKey)?.toLongOrNull()
            if (sleep == null && lockReading == null && common.isEmpty()) return null
            // Sleep only locks when waking requires sign-in.
            val viaSleep = if (sleep != null && sleep > 0 && (lockReading == null || lockReading != 0L))
                // The sleep value is capped at Int.MAX_VALUE before narrowing, so a very large
                // Long reading cannot wrap to a negative Int.
                sleep.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else null
            // Within a source, the shortest timeout wins, and having no candidate at all gives
            // NEVER_LOCKS. For example, a policy of 600 and sleep of 900 with sign-in on wake give
            // 600.
            return (common + listOfNotNull(viaSleep)).minOrNull() ?: NEVER_LOCKS
        }
        val ac = source(common, "power.STANDBYIDLE.ac", "power.CONSOLELOCK.ac")
        // The battery source is consulted only on machines that report a battery.
        val dc = if (bool("power.hasBattery") == true) source(common, "power.STANDBYIDLE.dc", "power.CONSOLELOCK.dc") else null
        // When neither source has anything, no secure saver or policy locks the session either, so
        // the timeout is unknown.
        if (ac == null && dc == null) return null
        // The longer, worse source is reported, so mains 600 and battery NEVER_LOCKS give
        // NEVER_LOCKS.
        return listOfNotNull(ac, dc).max()
    }

    /** Defender's verdict for a file path, matched case-insensitively. */
    private fun verdictFor(path: String?): String? =
        path?.trim()?.lowercase()?.let { antivirusVerdicts[it] }

    /**
     * Null when the hash is not 64 characters or collect stored no malware check. Otherwise it
     * returns the check's answer for the trimmed, lowercased hash.
     */
    private fun matchesKnownMalware(sha256: String?): Boolean? =
        sha256?.trim()?.lowercase()?.takeIf { it.length == 64 }?.let { knownMalware?.invoke(it) }

}
