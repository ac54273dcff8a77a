/*
 * Holds the fixed menu of remediation entries, each tying a fix id to a rule id, user-facing text,
 * a script name and optional predicates that decide, for a given Target, whether admin rights are
 * needed and whether the fix applies. Callers look entries up by fix id through a map built on
 * first use, not by rule id, since several rules have more than one fix. The two startup-entry
 * fixes are built by one shared lambda whose predicates read the target's "location" evidence and
 * test it against the normalized Run-key set or a Startup-folder suffix. Guided entries come from
 * a helper that marks them GUIDED and admin-free. Several entries reuse another entry's script by
 * naming it explicitly.
 */
package com.seldador.desktop.remediate

/**
 * The fix menu: every fix Seldador offers, as static data. Nothing here accepts text from the
 * machine beyond names and locations that pass an allow-list check (see [autorunFixable] and
 * [SAFE_SERVICE_NAME]).
 */
object FixCatalog {

    /**
     * Stored lowercased so that isRunKey can compare case-insensitively by lowercasing its input.
     * The match is exact, so "HKLM:\Software\Microsoft\Windows\CurrentVersion\Run\" with a
     * trailing backslash, a subkey below Run, or a "Registry::HKEY_LOCAL_MACHINE\..." spelling is
     * not recognized as a Run key.
     */
    private val RUN_KEYS = setOf(
        "HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
        "HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
        "HKCU:\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
        "HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
        "HKLM:\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Run",
        "HKLM:\\Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
    ).map { it.lowercase() }.toSet()

    // Service names the service-path fix accepts: letters, digits, '_', '.', '-' and spaces,
    // 1 to 80 characters. Anything else is refused.
    private val SAFE_SERVICE_NAME = Regex("[A-Za-z0-9_.\\- ]{1,80}")

    // Builds the startup-entry fix under a given id and rule; the same script serves both.
    private val autorunDisable: (String, String) -> Fix = { id, rule ->
        Fix(id, rule, "Stop it starting automatically",
            "Removes this entry from the place that launches it at sign-in and keeps a copy, so it " +
                "no longer starts by itself. The program is not deleted or uninstalled.",
            breaks = "If it was something you rely on, it will no longer start until you undo this.",
            script = "autorun-disable",
            needsAdmin = ::autorunNeedsAdmin,
            applicableWhen = ::autorunFixable)
    }

    /**
     * Declared after RUN_KEYS, SAFE_SERVICE_NAME and autorunDisable because object properties
     * initialize top to bottom, and autorunDisable is invoked while this list is built. Worked
     * predicates: firewall-on splits "profilesOff" on commas, so "Public," yields ["Public",""]
     * and applies, while "" or " , " does not. defender-realtime-on applies when "product" is
     * absent or contains "Defender" in any case. masquerade-stop-scan needs the whole "path" to
     * look like a drive path ending in .exe, so "C:\Tools\a.EXE" passes and "\\server\a.exe"
     * fails. root-cert-remove needs exactly 40 hex digits.
     */
    val all: List<Fix> = listOf(

        // ---- Network stack ----------------------------------------------------------------
        Fix("smb1-off", "DSK-NET-003", "Turn off SMBv1",
            "Switches off the SMBv1 file-sharing server (registry SMB1=0 and the SMB server " +
                "configuration).",
            touches = setOf("smb1"),
            breaks = "Very old devices (pre-2010 NAS boxes, Windows XP) will no longer reach shares on this PC."),
        Fix("llmnr-netbios-off", "DSK-NET-003", "Stop broadcasting name lookups (LLMNR and NetBIOS)",
            "Sets the Multicast Name Resolution policy off and disables NetBIOS over TCP/IP on each " +
                "network adapter that has it on.",
            touches = setOf("llmnr", "netbios"),
            breaks = "Rarely noticed at home. Some old office networks find printers by NetBIOS name."),
        Fix("smb-insecure-guest-off", "DSK-SMB-001", "Refuse shares that ask for no password",
            "Sets the SMB client's EnableInsecureGuestLogons to off.",
            touches = setOf("insecureGuest"),
            breaks = "A NAS set up for anonymous guest access will stop opening until it is given a user and password."),
        Fix("smb-signing-on", "DSK-SMB-001", "Require signed file-sharing traffic",
            "Sets RequireSecuritySignature on for both the SMB client and the SMB server.",
            touches = setOf("signing"),
            breaks = "Some older NAS devices do not support signing and will stop connecting."),
        Fix("printers-unshare", "DSK-SPOOL-001", "Stop sharing printers to the network",
            "Turns off sharing on every printer that is currently shared. The printers keep working " +
                "on this PC.",
            breaks = "Other computers that printed through this one will need their own connection to the printer."),
        Fix("remote-service-off", "DSK-RMT-002", "Stop and disable this remote-administration service",
            "Stops the service and sets it to Disabled so it does not come back after a restart.",
            touches = setOf("Windows Remote Management", "Remote Registry"),
            breaks = "IT tools that manage this PC remotely through it will stop working."),
        Fix("rdp-off", "DSK-RMT-001", "Turn off Remote Desktop",
            "Sets Remote Desktop to deny incoming connections (fDenyTSConnections=1).",
            touches = setOf("Remote Desktop"),
            breaks = "Nobody, including you, can connect to this PC with Remote Desktop until it is turned back on."),
        Fix("sshd-off", "DSK-RMT-001", "Stop and disable the OpenSSH server",
            "Stops the sshd service and sets it to Disabled.",
            touches = setOf("OpenSSH Server"),
            breaks = "SSH connections into this PC will be refused."),
        Fix("firewall-on", "DSK-FW-001", "Turn the firewall back on",
            "Switches Windows Firewall on for each network profile that was off.",
            applicableWhen = { t -> t.evidence["profilesOff"].orEmpty().split(',').any { it.isNotBlank() } }),
        Fix("dns-reset", "NET-DNS-001", "Go back to your network's own DNS",
            "Removes the manually set DNS servers from each connected adapter so it uses the ones " +
                "your router hands out.",
            breaks = "If you set a DNS server on purpose (a filtering or privacy service), this removes it."),
        Fix("hosts-disable-entries", "DSK-NET-011", "Switch off these hosts-file redirections",
            "Comments out the listed lines in the hosts file (they stay in the file, marked " +
                "'# seldador-disabled'), after copying the whole file to a backup.",
            breaks = "Any of them that you added on purpose (a blocklist, a dev setup) stops working.",
            applicableWhen = { t -> t.evidence["entries"].orEmpty().isNotBlank() }),
        Fix("pac-remove", "DSK-NET-013", "Remove the proxy script",
            "Clears the automatic proxy configuration script address, for your account and for the machine.",
            breaks = "A workplace that routes traffic through that script will see this PC lose access to some sites."),

        // ---- Accounts, sign-in, credentials -----------------------------------------------
        Fix("uac-secure-desktop", "DSK-UAC-001", "Show the administrator prompt on the secure desktop",
            "Sets PromptOnSecureDesktop=1, so other programs cannot click the prompt for you.",
            touches = setOf("secureDesktop")),
        Fix("wdigest-off", "DSK-CRED-001", "Stop keeping your password in readable form",
            "Sets WDigest UseLogonCredential=0. Takes effect the next time you sign in.",
            touches = setOf("wdigest")),
        Fix("lsa-protection-on", "DSK-CRED-001", "Turn on LSA protection",
            "Sets RunAsPPL=1 so stored sign-in details are protected from other programs.",
            touches = setOf("lsa"),
            breaks = "A few old smart-card or password-sync tools load into this process and will be blocked.",
            needsReboot = true),
        Fix("autologon-password-remove", "DSK-CRED-002", "Delete the stored sign-in password",
            "Removes the plain-text DefaultPassword and turns automatic sign-in off.",
            breaks = "This PC will ask for a password at start-up instead of signing in by itself.",
            undoable = false,
            undoNote = "undoing it would mean Seldador keeping your password in its log, which it will not do. " +
                "To sign in automatically again, set it up again in Windows."),
        Fix("builtin-admin-off", "DSK-ADM-002", "Switch off the built-in Administrator account",
            "Disables the account with the well-known SID ending -500. Refuses if you are signed in as it."),
        Fix("guest-off", "DSK-ACC-002", "Switch off the Guest account",
            "Disables the built-in Guest account (SID ending -501)."),
        Fix("rdp-saved-creds-remove", "DSK-CRED-003", "Delete saved Remote Desktop passwords",
            "Deletes every saved TERMSRV/ credential from Windows Credential Manager for your account.",
            breaks = "You will type the password next time you connect to those computers.",
            needsAdmin = { false },
            undoable = false,
            undoNote = "the passwords are not kept anywhere once deleted, by design."),

        // ---- Defender, protection, system posture -----------------------------------------
        Fix("defender-realtime-on", "DSK-AV-001", "Turn real-time protection back on",
            "Sets Microsoft Defender's DisableRealtimeMonitoring to off. If Tamper Protection or " +
                "another antivirus prevents it, the result says so.",
            applicableWhen = { t -> t.evidence["product"] == null || t.evidence["product"].orEmpty().contains("Defender", true) }),
        Fix("defender-feature-on", "DSK-AV-003", "Turn this antivirus protection back on",
            "Re-enables the switched-off Microsoft Defender feature with Set-MpPreference.",
            touches = setOf("behaviour monitoring", "download and attachment scanning", "network inspection")),
        Fix("defender-pua-on", "DSK-AV-006", "Block adware and bundled junk",
            "Sets Microsoft Defender's PUAProtection to 1 (block)."),
        Fix("defender-cfa-on", "DSK-CFA-001", "Turn on ransomware protection for your folders",
            "Turns on Controlled Folder Access in Microsoft Defender.",
            breaks = "Some apps (games saving to Documents, older editors) get blocked until you allow them in Windows Security. Undo turns it back off."),
        Fix("defender-update", "DSK-AV-002", "Update malware definitions now",
            "Asks Microsoft Defender to download its latest definitions (Update-MpSignature). " +
                "Defender makes the connection, not Seldador.",
            undoable = false,
            undoNote = "there is nothing to undo; newer definitions replace older ones.",
            takesSeconds = 600),
        Fix("defender-remove-threats", "DSK-AV-005", "Have Defender deal with what it found",
            "Runs Remove-MpThreat, which quarantines or removes every active detection.",
            breaks = "If a detection is something you trust, restore it from Windows Security > Protection history.",
            undoable = false,
            undoNote = "Defender keeps the quarantine; restoring is done in Windows Security > Protection history.",
            takesSeconds = 600),
        Fix("exploit-mitigations-on", "DSK-EXP-001", "Turn exploit protection back on",
            "Sets each system-wide exploit mitigation that is explicitly off back to its default (on).",
            needsReboot = true),
        Fix("smartscreen-on", "DSK-REP-001", "Turn SmartScreen back on",
            "Sets SmartScreen for apps and files to warn, and clears a policy that switched it off."),
        Fix("driver-blocklist-on", "DSK-DRV-001", "Turn on Microsoft's vulnerable driver blocklist",
            "Sets VulnerableDriverBlocklistEnable=1 so known-exploitable drivers are refused at load.",
            breaks = "The flagged driver will not load after a restart; the hardware or tool using it may need an update.",
            needsReboot = true),
        Fix("ps-logging-on", "DSK-PS-002", "Record PowerShell commands",
            "Turns on PowerShell script block logging (the Windows event log keeps what ran)."),
        Fix("ps2-remove", "DSK-PS-001", "Remove the old PowerShell 2.0 engine",
            "Turns off the Windows features MicrosoftWindowsPowerShellV2 and ...V2Root.",
            takesSeconds = 900),
        Fix("usb-autorun-block", "DSK-USB-001", "Stop programs starting from plugged-in drives",
            "Adds removable drives to the NoDriveTypeAutoRun policy for this machine."),
        Fix("updates-policy-on", "DSK-UPD-001", "Let Windows Update install on its own again",
            "Clears the NoAutoUpdate policy and sets the Windows Update service back to Manual start " +
                "if it was Disabled."),
        Fix("updates-check-now", "DSK-UPD-002", "Check for updates now",
            "Starts a Windows Update scan and opens Windows Update. Windows Update makes the connection.",
            needsAdmin = { false }, undoable = false, undoNote = "it only starts a check."),
        // Same script as updates-check-now, under its own id for DSK-UPD-003.
        Fix("updates-check-now-stale", "DSK-UPD-003", "Check for updates now",
            "Starts a Windows Update scan and opens Windows Update. Windows Update makes the connection.",
            script = "updates-check-now",
            needsAdmin = { false }, undoable = false, undoNote = "it only starts a check."),
        Fix("lock-on-wake", "DSK-LOCK-001", "Ask for a password when the PC wakes",
            "Sets the 'require sign-in on wakeup' power setting on, plugged in and on battery.",
            needsAdmin = { false }),
        Fix("office-macros-safe", "DSK-OFF-001", "Put Office macro protection back to default",
            "Removes your account's settings that unblocked internet macros or enabled all macros, " +
                "so Office goes back to blocking/warning. Policies set by an organisation are left alone and reported.",
            needsAdmin = { false }),
        Fix("service-path-quote", "DSK-SVC-001", "Quote this service's path",
            "Puts quotes around the program path in the service's ImagePath so Windows cannot be " +
                "tricked into running a different program from a parent folder.",
            applicableWhen = { t -> SAFE_SERVICE_NAME.matches(t.subject) }),

        // ---- Startup entries ---------------------------------------------------------------
        autorunDisable("autorun-disable", "DSK-AUTO-001"),
        autorunDisable("autorun-disable-unsigned", "DSK-MAL-002"),

        // ---- Running code ------------------------------------------------------------------
        Fix("masquerade-stop-scan", "DSK-MAL-001", "Stop this program and scan it",
            "Ends every running process started from this file and has Microsoft Defender scan the file.",
            breaks = "Unsaved work in that program is lost. The file is not deleted unless Defender decides to.",
            undoable = false,
            undoNote = "a stopped process cannot be resumed; it can only be started again.",
            takesSeconds = 600,
            applicableWhen = { t -> (t.evidence["path"].orEmpty()).matches(Regex("(?i)[a-z]:\\\\.+\\.exe")) }),
        Fix("root-cert-remove", "DSK-CA-001", "Remove this certificate authority",
            "Exports the certificate to a backup file, then removes it from the machine's trusted " +
                "root store.",
            breaks = "If your workplace or a security product installed it, their inspection of your " +
                "traffic breaks and some sites may show certificate errors.",
            applicableWhen = { t -> (t.evidence["thumbprint"].orEmpty()).matches(Regex("[0-9A-Fa-f]{40}")) }),
        Fix("ollama-localhost", "DSK-AI-001", "Make Ollama listen on this computer only",
            "Sets your account's OLLAMA_HOST environment variable to 127.0.0.1. Restart Ollama for it to apply.",
            needsAdmin = { false },
            applicableWhen = { t -> t.evidence["process"].orEmpty().contains("ollama", true) }),

        // ---- Guided: each opens a page, Seldador changes nothing -------------------------
        guided("open-core-isolation", "DSK-VBS-001", "Open Core isolation settings"),
        guided("open-tamper-protection", "DSK-AV-004", "Open virus & threat protection settings"),
        guided("open-smart-app-control", "DSK-SAC-001", "Open Smart App Control settings"),
        guided("open-accounts", "DSK-ADM-001", "Open account settings"),
        guided("open-accounts-passwordless", "DSK-ACC-001", "Open account settings", scriptName = "open-accounts"),
        guided("open-installed-apps", "DSK-SW-001", "Open installed apps"),
        guided("open-installed-apps-outdated", "DSK-SW-002", "Open installed apps", scriptName = "open-installed-apps"),
        guided("open-bitlocker", "DSK-USB-002", "Open BitLocker drive encryption"),
        guided("open-wifi", "NET-WIFI-001", "Open Wi-Fi settings"),
        guided("open-wifi-router", "NET-WIFI-002", "Open Wi-Fi settings", scriptName = "open-wifi"),
        guided("open-wifi-evil-twin", "DSK-NET-012", "Open Wi-Fi settings", scriptName = "open-wifi"),
        guided("open-network", "NET-DNS-002", "Open network settings"),
        guided("open-recall", "DSK-AI-004", "Open Recall & snapshots settings"),
        guided("open-user-certs", "NET-CA-001", "Open your certificate store")
            .let { g ->
                Fix(g.id, g.ruleId, g.title, g.whatChanges,
                    mode = FixMode.GUIDED,
                    script = g.script,
                    needsAdmin = { false },
                    applicableWhen = { t -> t.subject != "mdm" })
            },
        guided("open-extensions", "DSK-EXT-001", "Open this browser's extensions page"),
        guided("open-extensions-reach", "DSK-EXT-002", "Open this browser's extensions page",
               scriptName = "open-extensions"),
    )

    /**
     * Built on the first byId call, after all is complete. associateBy keeps the last entry for a
     * repeated key, so adding a fix whose id is already used would silently hide the earlier one
     * from byId.
     */
    private val index: Map<String, Fix> by lazy { all.associateBy { it.id } }

    /**
     * Exact, case-sensitive lookup on the fix id. Returns null for an unknown id. A rule id such
     * as "DSK-NET-003" will not find anything here.
     */
    fun byId(id: String): Fix? = index[id]

    /**
     * Lowercasing the argument pairs with the lowercased RUN_KEYS, so
     * "HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Run" matches. Any other form of the path,
     * including extra separators, does not.
     */
    private fun isRunKey(loc: String): Boolean = RUN_KEYS.contains(loc.lowercase())

    /**
     * Accepts any location whose normalized form ends in the Startup folder suffix, whatever lies
     * before it. This includes both the per-user folder under AppData and the all-users folder
     * under ProgramData.
     */
    private fun isStartupFolder(loc: String): Boolean {
        val norm = loc.lowercase().replace('/', '\\').trimEnd('\\')
        // With the normalized form, that example ends with the suffix and returns true. A path to
        // a file inside the folder, such as "...\Startup\app.lnk", does not end with the suffix
        // and returns false.
        return norm.endsWith("\\start menu\\programs\\startup")
    }

    /**
     * Whether the startup-entry fix can act on this target: a named entry in one of the Run keys
     * or in a Startup folder.
     */
    private fun autorunFixable(t: Target): Boolean {
        // When "location" is missing, it becomes an empty string, which matches neither a Run key
        // nor the Startup suffix, so the fix is not offered.
        val loc = t.evidence["location"].orEmpty()
        // subject carries the entry's name, and a blank one is refused even when the location is
        // recognized. Both conditions must hold.
        return t.subject.isNotBlank() && (isRunKey(loc) || isStartupFolder(loc))
    }

    /**
     * Supplied as needsAdmin for both startup-entry fixes. It decides elevation from where the
     * entry lives, not from the entry itself.
     */
    private fun autorunNeedsAdmin(t: Target): Boolean {
        // Only lowercasing is applied here. Unlike isStartupFolder, forward slashes are not
        // converted and trailing backslashes are not trimmed before the checks below.
        val loc = t.evidence["location"].orEmpty().lowercase()
        // Examples: "HKLM:\Software\...\RunOnce" gives true, "HKCU:\Software\...\Run" gives false,
        // "C:\ProgramData\Microsoft\Windows\Start Menu\Programs\Startup" gives true, and a
        // per-user AppData Startup folder gives false.
        return loc.startsWith("hklm:") || loc.contains("\\programdata\\")
    }

    /**
     * scriptName defaults to the id, and entries that share a page pass another entry's id, so
     * "open-wifi-router" runs the "open-wifi" script. No applicableWhen is passed. The
     * open-user-certs entry therefore rebuilds this result as a new Fix to add its subject !=
     * "mdm" predicate.
     */
    private fun guided(id: String, rule: String, title: String, scriptName: String = id) = Fix(
        id = id,
        ruleId = rule,
        title = title,
        whatChanges = "Opens the page where this is changed. Seldador changes nothing itself.",
        mode = FixMode.GUIDED,
        script = scriptName,
        needsAdmin = { false },
    )
}
