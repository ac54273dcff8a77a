/*
 * Runs every network rule through RuleCase. For each rule it checks that an unread fact makes the
 * rule not checkable, that a read clean state passes, and that a failing state yields the expected
 * subjects and evidence. Wi-Fi facts sit on the snapshot itself and are set with copy after win.
 * Every other fact sits in the desktop facts set inside win.
 */
package com.seldador.core.rules

import com.seldador.core.model.CaCertificate
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.HostsEntry
import com.seldador.core.model.NearbyWifi
import com.seldador.core.model.RemoteAccessService
import com.seldador.core.model.WifiSecurity
import com.seldador.core.model.WifiSnapshot
import kotlin.test.Test

class NetworkRulesTest {
    /**
     * A WPA2 network that serves as the connected Wi-Fi in the twin and router cases and as the
     * clean case for weak Wi-Fi.
     */
    private val home = WifiSnapshot("Home", WifiSecurity.WPA2)
    /**
     * The thumbprint also serves as the subject id for both certificate rules.
     */
    private val ca = CaCertificate("Evil Root", "Evil Root", "0123456789ABCDEF0123456789ABCDEF01234567")

    /**
     * Each rule's snapshots are chosen near its boundary, so the clean case shows what the rule
     * accepts and the failing case what it reports.
     */
    @Test
    fun `each network rule passes, fails with the subjects and evidence the fixes read, and is not checkable without its fact`() {
        listOf(
            RuleCase(
                NetworkRules.FirewallOff, win(),
                win { copy(firewallEnabled = true) },
                win { copy(firewallEnabled = false, firewallProfilesOff = listOf("Public", "Private")) },
                mapOf("" to mapOf("profilesOff" to "Public,Private")),
            ),
            RuleCase(
                NetworkRules.ChattyNetworkProtocols, win { copy(hardening = HardeningFacts()) },
                win { copy(hardening = HardeningFacts(smb1Enabled = false, llmnrEnabled = false, netbiosEnabled = false)) },
                win { copy(hardening = HardeningFacts(smb1Enabled = true, llmnrEnabled = false, netbiosEnabled = true)) },
                mapOf("smb1" to emptyMap(), "netbios" to mapOf("netbios" to "on")),
            ),
            // Blocklist and LAN lines are not redirections; only the public target is listed.
            RuleCase(
                NetworkRules.HostsFileRedirections, win(),
                win { copy(hostsEntries = listOf(HostsEntry("0.0.0.0", "ads.example"), HostsEntry("192.168.1.5", "nas"))) },
                win { copy(hostsEntries = listOf(HostsEntry("127.0.0.1", "localhost"), HostsEntry("203.0.113.9", "bank.example"))) },
                mapOf("" to mapOf("entries" to "203.0.113.9 bank.example")),
            ),
            RuleCase(
                NetworkRules.UnrecognisedDnsServer, win(),
                win().copy(dnsServers = listOf("192.168.1.1", "1.1.1.1", "[fe80::1%eth0]")),
                win().copy(dnsServers = listOf("10.0.0.1", "198.51.100.7")),
                mapOf("" to mapOf("servers" to "198.51.100.7")),
            ),
            RuleCase(
                NetworkRules.ProxyScript, win(),
                win { copy(proxySettingsRead = true) },
                win { copy(proxyPacUrl = "http://wpad.example/proxy.pac") },
                mapOf("" to mapOf("url" to "http://wpad.example/proxy.pac")),
            ),
            RuleCase(
                NetworkRules.WeakWifi, win(), win().copy(wifi = home),
                win().copy(wifi = WifiSnapshot("Cafe", WifiSecurity.OPEN)),
                mapOf("" to mapOf("ssid" to "Cafe", "security" to "OPEN")),
            ),
            // The same name at the same security is another access point, not a twin.
            RuleCase(
                NetworkRules.EvilTwinWifi, win().copy(wifi = home),
                win { copy(nearbyWifi = listOf(NearbyWifi("Home", WifiSecurity.WPA2))) }.copy(wifi = home),
                win { copy(nearbyWifi = listOf(NearbyWifi("Home", WifiSecurity.OPEN))) }.copy(wifi = home),
                mapOf("" to mapOf("ssid" to "Home", "security" to "OPEN")),
            ),
            RuleCase(
                NetworkRules.RouterIdentity, win(),
                win { copy(routerMacSharedWith = emptyList()) }.copy(wifi = home.copy(changed = false)),
                win { copy(routerMacSharedWith = listOf("192.168.1.66")) }.copy(wifi = home.copy(changed = true)),
                mapOf("arp" to mapOf("sharedWith" to "192.168.1.66"), "router" to mapOf("ssid" to "Home")),
            ),
            RuleCase(
                NetworkRules.UserInstalledCa, win(), win().copy(userInstalledCaCerts = emptyList()),
                win().copy(userInstalledCaCerts = listOf(ca)),
                mapOf(ca.thumbprint to mapOf("thumbprint" to ca.thumbprint)),
            ),
            RuleCase(
                NetworkRules.MachineAddedRootCa, win(), win { copy(machineRootCertificates = emptyList()) },
                win { copy(machineRootCertificates = listOf(ca)) },
                mapOf(ca.thumbprint to mapOf("thumbprint" to ca.thumbprint)),
            ),
            RuleCase(
                NetworkRules.RemoteAccessOn, win(),
                win { copy(remoteAccessServices = listOf(RemoteAccessService("Remote Desktop", false, 3389))) },
                win {
                    // The fourth argument false appears as strongAuthRequired false in the
                    // evidence. The SSH service, built with three arguments, is checked only for
                    // its port. A service that is not running, like the clean Remote Desktop,
                    // raises nothing.
                    copy(remoteAccessServices = listOf(
                        RemoteAccessService("Remote Desktop", true, 3389, false),
                        RemoteAccessService("OpenSSH Server", true, 22),
                    ))
                },
                mapOf("Remote Desktop" to mapOf("port" to "3389", "strongAuthRequired" to "false"), "OpenSSH Server" to mapOf("port" to "22")),
            ),
            RuleCase(
                NetworkRules.RemoteAdministration, win { copy(hardening = HardeningFacts()) },
                win { copy(hardening = HardeningFacts(winrmRunning = false, remoteRegistryRunning = false)) },
                win { copy(hardening = HardeningFacts(winrmRunning = true, remoteRegistryRunning = true)) },
                mapOf("Windows Remote Management" to emptyMap(), "Remote Registry" to emptyMap()),
            ),
        ).forEach { it.verify() }
    }
}
