/*
 * For each rule with fixes, builds a Windows snapshot on which the rule fails, turns each finding
 * into a Target and collects the ids of all catalogue fixes that accept it, keyed by the finding's
 * subject. The result must equal the expected map exactly. A fix matching too widely shows up as
 * an extra id, one matching too narrowly as a missing id, and a rule that passes on its snapshot
 * fails the assertIs, so rule subjects and catalogue matching are checked together.
 */
package com.seldador.desktop.remediate

import com.seldador.core.model.AntivirusPosture
import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.BrowserExtension
import com.seldador.core.model.CaCertificate
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.HostsEntry
import com.seldador.core.model.InstalledProgram
import com.seldador.core.model.NearbyWifi
import com.seldador.core.model.ProcessImage
import com.seldador.core.model.RemoteAccessService
import com.seldador.core.model.RemovableDrive
import com.seldador.core.model.WifiSecurity
import com.seldador.core.model.WifiSnapshot
import com.seldador.core.rules.AccessRules
import com.seldador.core.rules.NetworkRules
import com.seldador.core.rules.ProtectionRules
import com.seldador.core.rules.Rule
import com.seldador.core.rules.RuleOutcome
import com.seldador.core.rules.SoftwareRules
import com.seldador.core.rules.StartupRules
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class RuleFixesTest {
    /**
     * Builds a DeviceSnapshot whose only set part is Windows desktop facts, changed by the block
     * through copy. Fields on the snapshot itself, such as dnsServers, wifi and
     * userInstalledCaCerts, are set by copying the result, as in win { this }.copy(...).
     */
    private fun win(f: DesktopFacts.() -> DesktopFacts) = DeviceSnapshot(desktop = DesktopFacts(os = DesktopOs.WINDOWS).f())
    /**
     * A Windows snapshot that differs from the defaults only in its hardening facts, for the rules
     * that read those facts.
     */
    private fun hard(h: HardeningFacts) = win { copy(hardening = h) }
    /**
     * The antivirus product name set alongside real-time protection off, in the case that expects
     * defender-realtime-on.
     */
    private val defender = "Microsoft Defender"
    /**
     * A WPA2 network marked as changed, shared by the evil-twin and router-identity cases; its
     * name matches the open nearby network in the evil-twin case.
     */
    private val wifi = WifiSnapshot("Home", WifiSecurity.WPA2, changed = true)
    /**
     * The current user's Run key as a raw string, so the backslashes stay literal; entries located
     * here reach the Run-key autorun fixes, while the scheduled-task location reaches
     * autorun-task-disable.
     */
    private val runKey = """HKCU:\Software\Microsoft\Windows\CurrentVersion\Run"""

    /** The fix ids offered for each finding of [rule] on [s], by the finding's subject. */
    private fun offered(rule: Rule, s: DeviceSnapshot): Map<String, Set<String>> =
        assertIs<RuleOutcome.Fail>(rule.check(s), rule.id).findings.associate { f ->
            val target = Target.of(f)
            // Every catalogue fix is tried against each target, so overlapping fixes appear
            // together in one set. Since associate keeps the last pair for a repeated key, two
            // findings with the same subject would be compared as one.
            f.subjectId to FixCatalog.all.filter { it.matches(target) }.map { it.id }.toSet()
        }

    /**
     * Covers the network, access, protection, startup and software rule groups. The map keys are
     * the subjects each rule gives its findings: one ChattyNetworkProtocols snapshot yields smb1
     * and llmnr findings with different fixes, and a browser extension's key is the browser and
     * the extension id joined by a colon, as in Edge:x.
     */
    @Test
    fun `a finding of each rule that has fixes is offered exactly its fixes`() {
        // Each Triple is a rule, a snapshot on which it fails, and the exact set of fix ids
        // expected for every finding subject. An empty set, as for consentPrompt, means that
        // finding must match no fix. With two running remote services, RemoteAccessOn must give
        // two findings, offering rdp-off to one and sshd-off to the other.
        val cases: List<Triple<Rule, DeviceSnapshot, Map<String, Set<String>>>> = listOf(
            Triple(NetworkRules.FirewallOff, win { copy(firewallEnabled = false, firewallProfilesOff = listOf("Public")) },
                mapOf("" to setOf("firewall-on"))),
            Triple(NetworkRules.ChattyNetworkProtocols, hard(HardeningFacts(smb1Enabled = true, llmnrEnabled = true)),
                mapOf("smb1" to setOf("smb1-off"), "llmnr" to setOf("llmnr-netbios-off"))),
            Triple(NetworkRules.HostsFileRedirections, win { copy(hostsEntries = listOf(HostsEntry("203.0.113.9", "bank.example"))) },
                mapOf("" to setOf("hosts-disable-entries"))),
            Triple(NetworkRules.UnrecognisedDnsServer, win { this }.copy(dnsServers = listOf("198.51.100.7")),
                mapOf("" to setOf("dns-reset"))),
            Triple(NetworkRules.ProxyScript, win { copy(proxyPacUrl = "http://wpad.example/p.pac") },
                mapOf("" to setOf("pac-remove"))),
            Triple(NetworkRules.WeakWifi, win { this }.copy(wifi = WifiSnapshot("Cafe", WifiSecurity.OPEN)),
                mapOf("" to setOf("open-wifi"))),
            Triple(NetworkRules.EvilTwinWifi, win { copy(nearbyWifi = listOf(NearbyWifi("Home", WifiSecurity.OPEN))) }.copy(wifi = wifi),
                mapOf("" to setOf("open-wifi-evil-twin"))),
            Triple(NetworkRules.RouterIdentity, win { copy(routerMacSharedWith = listOf("192.168.1.9")) }.copy(wifi = wifi),
                mapOf("arp" to setOf("open-wifi-router"), "router" to setOf("open-wifi-router"))),
            Triple(NetworkRules.UserInstalledCa, win { this }.copy(userInstalledCaCerts = listOf(CaCertificate("X", "X", "AB".repeat(20)))),
                mapOf("AB".repeat(20) to setOf("open-user-certs"))),
            Triple(NetworkRules.MachineAddedRootCa, win { copy(machineRootCertificates = listOf(CaCertificate("X", "X", "ab".repeat(20)))) },
                mapOf("ab".repeat(20) to setOf("root-cert-remove"))),
            Triple(NetworkRules.RemoteAccessOn,
                win { copy(remoteAccessServices = listOf(RemoteAccessService("Remote Desktop", true, 3389), RemoteAccessService("OpenSSH Server", true, 22))) },
                mapOf("Remote Desktop" to setOf("rdp-off"), "OpenSSH Server" to setOf("sshd-off"))),
            Triple(NetworkRules.RemoteAdministration, hard(HardeningFacts(winrmRunning = true, remoteRegistryRunning = true)),
                mapOf("Windows Remote Management" to setOf("remote-service-off"), "Remote Registry" to setOf("remote-service-off"))),
            // Only the secure-desktop finding has a fix.
            Triple(AccessRules.AdminPromptWeakened, hard(HardeningFacts(uacConsentPrompt = false, uacSecureDesktop = false)),
                mapOf("consentPrompt" to emptySet(), "secureDesktop" to setOf("uac-secure-desktop"))),
            Triple(AccessRules.SignInSecretsExposed, hard(HardeningFacts(wdigestPlaintext = true, lsaProtection = false)),
                mapOf("wdigest" to setOf("wdigest-off"), "lsa" to setOf("lsa-protection-on"))),
            Triple(AccessRules.StoredAutoLogonPassword, hard(HardeningFacts(autoLogonPasswordStored = true)),
                mapOf("" to setOf("autologon-password-remove"))),
            Triple(AccessRules.SavedRdpPasswords, hard(HardeningFacts(savedRdpCredentials = 1)), mapOf("" to setOf("rdp-saved-creds-remove"))),
            Triple(AccessRules.EverydayAdmin, win { copy(sessionIsAdministrator = true) }, mapOf("" to setOf("open-accounts"))),
            Triple(AccessRules.PasswordlessAccounts, win { copy(passwordlessAccounts = listOf("kid")) },
                mapOf("kid" to setOf("open-accounts-passwordless"))),
            Triple(AccessRules.GuestAccountOn, win { copy(guestAccountEnabled = true) }, mapOf("" to setOf("guest-off"))),
            Triple(AccessRules.NoLockOnWake, win { copy(lockOnWakeEnabled = false) }, mapOf("" to setOf("lock-on-wake"))),
            Triple(AccessRules.UsbAutoRunAllowed, win { copy(autoRunBlockedForRemovable = false) }, mapOf("" to setOf("usb-autorun-block"))),
            Triple(AccessRules.UnencryptedRemovableDrives, win { copy(removableDrives = listOf(RemovableDrive("E:", null, null, null, false))) },
                mapOf("E:" to setOf("open-bitlocker"))),
            Triple(ProtectionRules.RealtimeProtectionOff, win { copy(antivirusProduct = defender, antivirusRealtimeEnabled = false) },
                mapOf("" to setOf("defender-realtime-on"))),
            Triple(ProtectionRules.StaleDefinitions, win { copy(antivirusSignatureAgeDays = 20) }, mapOf("" to setOf("defender-update"))),
            Triple(ProtectionRules.DefenderFeaturesOff, win { copy(antivirusPosture = AntivirusPosture(downloadScanningEnabled = false)) },
                mapOf("download and attachment scanning" to setOf("defender-feature-on"))),
            Triple(ProtectionRules.TamperProtectionOff, win { copy(antivirusPosture = AntivirusPosture(tamperProtectionEnabled = false)) },
                mapOf("" to setOf("open-tamper-protection"))),
            Triple(ProtectionRules.ActiveThreats, win { copy(antivirusPosture = AntivirusPosture(activeThreatNames = listOf("T"))) },
                mapOf("" to setOf("defender-remove-threats"))),
            Triple(ProtectionRules.AppReputationOff, win { copy(appReputationEnabled = false) }, mapOf("" to setOf("smartscreen-on"))),
            Triple(ProtectionRules.VulnerableDriversLoaded, win { copy(loadedVulnerableDrivers = listOf("x.sys")) },
                mapOf("" to setOf("driver-blocklist-on"))),
            Triple(ProtectionRules.PowerShell2Present, hard(HardeningFacts(powerShellV2Present = true)), mapOf("" to setOf("ps2-remove"))),
            Triple(ProtectionRules.WeakOfficeMacros, hard(HardeningFacts(weakOfficeMacroSettings = listOf("Word: all macros enabled"))),
                mapOf("" to setOf("office-macros-safe"))),
            Triple(ProtectionRules.AutomaticUpdatesOff, win { copy(automaticUpdatesEnabled = false) }, mapOf("" to setOf("updates-policy-on"))),
            Triple(ProtectionRules.PendingUpdates, win { copy(pendingSecurityUpdates = 2) }, mapOf("" to setOf("updates-check-now"))),
            Triple(ProtectionRules.UpdatesStale, win { copy(daysSinceLastUpdate = 90) }, mapOf("" to setOf("updates-check-now-stale"))),
            // A Run-key entry and a third-party scheduled task reach different autorun fixes.
            Triple(StartupRules.UnsignedStartupEntries,
                win {
                    // Both entries are unsigned and differ only in location, so the Run-key path,
                    // as opposed to the scheduled-task text, is what separates autorun-disable
                    // from autorun-task-disable.
                    copy(autoRunEntries = listOf(
                        AutoRunEntry("tool", runKey, signedByKnownVendor = false),
                        AutoRunEntry("nightly", "Scheduled task \\Vendor\\", signedByKnownVendor = false),
                    ))
                },
                mapOf("tool" to setOf("autorun-disable"), "nightly" to setOf("autorun-task-disable"))),
            Triple(StartupRules.DownloadedUnsignedStartup,
                win { copy(autoRunEntries = listOf(AutoRunEntry("dl", runKey, signedByKnownVendor = false, fromInternet = true))) },
                mapOf("dl" to setOf("autorun-disable-unsigned"))),
            Triple(StartupRules.MasqueradingProcesses,
                win { copy(runningProcesses = listOf(ProcessImage("lsass", """C:\Users\me\lsass.exe""", masqueradingAs = "lsass"))) },
                mapOf("""C:\Users\me\lsass.exe""" to setOf("masquerade-stop-scan"))),
            Triple(SoftwareRules.UnsupportedPrograms,
                win { copy(installedPrograms = listOf(InstalledProgram("Adobe Flash Player ActiveX", "32.0.0.465", "Adobe", null, false))) },
                mapOf("Adobe Flash Player ActiveX" to setOf("open-installed-apps"))),
            Triple(SoftwareRules.UnattributedUserWritablePrograms,
                win { copy(installedPrograms = listOf(InstalledProgram("coolutility", "1.0", null, null, true))) },
                mapOf("coolutility" to setOf("open-installed-apps-outdated"))),
            Triple(SoftwareRules.OffStoreExtensions,
                win { copy(browserExtensions = listOf(BrowserExtension("Edge", "x", "X", null, "sideload", true, emptyList(), emptyList()))) },
                mapOf("Edge:x" to setOf("open-extensions"))),
            Triple(SoftwareRules.BroadReachExtensions,
                win { copy(browserExtensions = listOf(BrowserExtension("Edge", "x", "X", null, "store", true, listOf("<all_urls>"), emptyList()))) },
                mapOf("Edge:x" to setOf("open-extensions-reach"))),
        )
        // The loop stops at the first mismatch; the rule id passed as the message names the
        // failing case, and the failure shows the expected and offered maps side by side.
        cases.forEach { (rule, snapshot, fixes) -> assertEquals(fixes, offered(rule, snapshot), rule.id) }
    }
}
