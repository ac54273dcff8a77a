/*
 * Holds the desktop network checks: firewall, chatty name-lookup protocols, hosts-file
 * redirections, Wi-Fi look-alikes and weak Wi-Fi, the router's identity, proxy scripts, DNS
 * servers, added certificate authorities and remote access. Each rule is a BaseRule singleton
 * whose check returns NotApplicable when the fact it reads is null, Pass or DoesNotApply when the
 * fact was read and holds nothing to flag, and Fail with one or more Findings otherwise. An empty
 * list is real data, never a missing one. Subjects and evidence keys are the ones the fix
 * catalogue reads from a finding, so a fix is offered for exactly the findings it can act on.
 * Addresses are classified as literals by CaptureAnalysis.isExternal, which never resolves a name.
 */
package com.seldador.core.rules

import com.seldador.core.analysis.CaptureAnalysis
import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.model.WifiSecurity

/**
 * What reaches this computer from the network, and where its traffic goes.
 *
 * Most facts here come from one collector only (the Windows probe reads the hosts file, nearby
 * Wi-Fi and certificate stores); on the others the fact is null and the rule is not checkable.
 */
object NetworkRules {

    /**
     * Public resolvers run by well-known DNS services. A server on this list, or on the local
     * network, is "recognised"; any other public address is not.
     */
    private val KNOWN_RESOLVERS = setOf(
        // Google
        "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844",
        // Cloudflare
        "1.1.1.1", "1.0.0.1", "1.1.1.2", "1.0.0.2", "1.1.1.3", "1.0.0.3",
        "2606:4700:4700::1111", "2606:4700:4700::1001",
        // Quad9
        "9.9.9.9", "149.112.112.112", "9.9.9.10", "149.112.112.10", "9.9.9.11", "149.112.112.11",
        "2620:fe::fe", "2620:fe::9",
        // OpenDNS
        "208.67.222.222", "208.67.220.220", "208.67.222.123", "208.67.220.123",
        // AdGuard
        "94.140.14.14", "94.140.15.15", "94.140.14.15", "94.140.15.16",
        // CleanBrowsing
        "185.228.168.9", "185.228.169.9", "185.228.168.168", "185.228.169.168",
        // Mullvad, DNS0.eu, Control D
        "194.242.2.2", "193.110.81.0", "185.253.5.0", "76.76.2.0", "76.76.10.0",
    )

    // ── Firewall ─────────────────────────────────────────────────────────────

    val FirewallOff: BaseRule = object : BaseRule(
        id = "DSK-FW-001",
        category = Category.NETWORK,
        title = "The firewall is on",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Every collector reads firewallEnabled. Only Windows also names the profiles that are
        // off; the fix turns those back on, so profilesOff goes into the evidence only when it was
        // read, joined with "," as the fix splits it.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val enabled = d.firewallEnabled ?: return@facts RuleOutcome.NotApplicable
            if (enabled) return@facts RuleOutcome.Pass
            val off = d.firewallProfilesOff.orEmpty()
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = if (off.isEmpty()) "The firewall is off"
                        else "The firewall is off for: ${off.joinToString(", ")}",
                    detail = "The firewall decides which connections from other devices reach the " +
                        "programs on this computer. With it off, anything that listens on the " +
                        "network answers whoever asks — on a café or hotel network that is strangers.",
                    remediation = when (d.os) {
                        DesktopOs.WINDOWS -> "Windows Security → Firewall & network protection, and " +
                            "turn it on for each network type that shows as off."
                        DesktopOs.MACOS -> "System Settings → Network → Firewall, and turn it on."
                        DesktopOs.LINUX -> "Turn on the distribution's firewall, for example " +
                            "\"sudo ufw enable\" on Ubuntu or \"sudo systemctl enable --now firewalld\"."
                    },
                    evidence = buildMap {
                        put("firewallEnabled", "false")
                        d.firewallProfilesOff?.let { put("profilesOff", it.joinToString(",")) }
                    },
                ),
            )
        }
    }

    // ── Name lookups and the hosts file ──────────────────────────────────────

    /**
     * SMBv1 and the two broadcast lookup protocols. One finding for SMBv1 (subject smb1) and one
     * for the lookups (subject llmnr, or netbios when only NetBIOS is on): the fix for lookups
     * switches off both, so two findings would offer the same fix twice.
     */
    val ChattyNetworkProtocols: BaseRule = object : BaseRule(
        id = "DSK-NET-003",
        category = Category.NETWORK,
        title = "Old, chatty network protocols are switched off",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // Nothing at all was read: not checkable rather than a pass.
            if (h.smb1Enabled == null && h.llmnrEnabled == null && h.netbiosEnabled == null) {
                return@facts RuleOutcome.NotApplicable
            }
            val findings = buildList {
                if (h.smb1Enabled == true) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "The SMBv1 file-sharing server is switched on",
                        detail = "SMBv1 is the 1990s version of Windows file sharing, the one the " +
                            "WannaCry and NotPetya outbreaks spread through. Windows has not " +
                            "installed it by default since 2017; something turned it on here.",
                        remediation = "Turn it off: Windows Features → untick \"SMB 1.0/CIFS File " +
                            "Sharing Support\", or use Seldador's fix. Only devices from before " +
                            "about 2010 still need it.",
                        subjectId = "smb1",
                        evidence = mapOf("smb1" to "on"),
                    ),
                )
                // The label list keeps LLMNR first, so the subject is llmnr whenever LLMNR is on.
                val lookups = listOfNotNull(
                    "LLMNR".takeIf { h.llmnrEnabled == true },
                    "NetBIOS".takeIf { h.netbiosEnabled == true },
                )
                if (lookups.isNotEmpty()) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "This computer shouts network lookups to whoever is listening",
                        detail = "When a name cannot be found through DNS, Windows asks every " +
                            "device on the local network (${lookups.joinToString(" and ")}). Any of " +
                            "them can answer \"that's me\", and Windows then sends it your sign-in " +
                            "details to connect. It is the first trick tried on a shared network.",
                        remediation = "Turn both off: Group Policy → DNS Client → Turn off multicast " +
                            "name resolution, and disable NetBIOS over TCP/IP on each adapter — or " +
                            "use Seldador's fix.",
                        subjectId = if (h.llmnrEnabled == true) "llmnr" else "netbios",
                        evidence = mapOf(
                            "llmnr" to (if (h.llmnrEnabled == true) "on" else "off"),
                            "netbios" to (if (h.netbiosEnabled == true) "on" else "off"),
                        ),
                    ),
                )
            }
            if (findings.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(findings)
        }
    }

    /**
     * Hosts-file lines that send a name to a public address. Lines pointing at 0.0.0.0, loopback
     * or the local network are blocklists and home setups, not redirections, and are left alone.
     * The entries evidence lists "address host" pairs joined with ",", which the fix disables.
     */
    val HostsFileRedirections: BaseRule = object : BaseRule(
        id = "DSK-NET-011",
        category = Category.NETWORK,
        title = "The hosts file sends no site to an outside address",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val entries = d.hostsEntries ?: return@facts RuleOutcome.NotApplicable
            val redirects = entries.filter { CaptureAnalysis.isExternal(normalise(it.address)) }
            if (redirects.isEmpty()) return@facts RuleOutcome.Pass
            val hosts = redirects.map { it.host }.distinct()
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = if (hosts.size == 1) "The hosts file sends ${hosts[0]} to another server"
                        else "The hosts file sends ${hosts.size} sites to other servers",
                    detail = "The hosts file is read before DNS, so these names go to the addresses " +
                        "written there, whatever the real site is: " +
                        redirects.joinToString("; ") { "${it.host} → ${it.address}" } + ". Malware " +
                        "uses this to send banking or update sites to its own servers.",
                    remediation = "If you did not add them yourself, switch them off with Seldador's " +
                        "fix (the lines are kept, commented out) or remove them from the hosts file.",
                    evidence = mapOf("entries" to redirects.joinToString(",") { "${it.address} ${it.host}" }),
                ),
            )
        }
    }

    /** Where DNS lookups go: the local network or a well-known service is recognised. */
    val UnrecognisedDnsServer: BaseRule = object : BaseRule(
        id = "NET-DNS-001",
        category = Category.NETWORK,
        title = "Name lookups go to your network or a well-known DNS service",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The servers are a snapshot fact, read on every desktop system, so this rule does not
        // need the desktop facts themselves.
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val servers = s.dnsServers ?: return RuleOutcome.NotApplicable
            if (servers.isEmpty()) {
                return RuleOutcome.DoesNotApply("No connected network adapter has a DNS server set.")
            }
            val unknown = servers.filter { normalise(it).let { a -> CaptureAnalysis.isExternal(a) && a !in KNOWN_RESOLVERS } }
            if (unknown.isEmpty()) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Name lookups go to an unrecognised server",
                    detail = "Every address you visit is first looked up by a DNS server, and this " +
                        "computer asks ${unknown.joinToString(", ")}. That is neither on your own " +
                        "network nor a well-known DNS service. Whoever runs it sees every site you " +
                        "visit and can answer with addresses of its choosing. Malware changes this " +
                        "setting; so do some VPNs and internet providers.",
                    remediation = "If you did not choose it, set the network adapter back to " +
                        "\"obtain DNS automatically\", or use Seldador's fix.",
                    evidence = mapOf("servers" to unknown.joinToString(",")),
                ),
            )
        }
    }

    /** A proxy auto-config script decides, site by site, where web traffic is sent. */
    val ProxyScript: BaseRule = object : BaseRule(
        id = "DSK-NET-013",
        category = Category.NETWORK,
        title = "No proxy script decides where web traffic goes",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A script address is flagged whatever was read about the settings. Without one, only
        // settings that were actually read make it a pass.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val pac = d.proxyPacUrl
                ?: return@facts if (d.proxySettingsRead == true) RuleOutcome.Pass else RuleOutcome.NotApplicable
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "A proxy script decides where your web traffic goes",
                    detail = "Windows fetches $pac and lets it choose, for every site, whether " +
                        "traffic goes straight out or through another server. Workplaces use this; " +
                        "so does malware that wants to watch or alter browsing.",
                    remediation = "If no workplace manages this computer, remove it: Settings → " +
                        "Network & internet → Proxy → Use setup script, or Seldador's fix.",
                    evidence = mapOf("url" to pac),
                ),
            )
        }
    }

    // ── Wi-Fi and the router ─────────────────────────────────────────────────

    val WeakWifi: BaseRule = object : BaseRule(
        id = "NET-WIFI-001",
        category = Category.NETWORK,
        title = "The Wi-Fi network in use is encrypted",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val wifi = s.wifi ?: return@facts notOnWifi(d)
            val name = wifi.ssid ?: "this network"
            // OPEN and WEP are readable by anyone in range; WPA (the first version) is broken but
            // takes work. UNKNOWN is not a verdict.
            val severity = when (wifi.security) {
                WifiSecurity.OPEN, WifiSecurity.WEP -> Severity.MEDIUM
                WifiSecurity.WPA -> Severity.LOW
                WifiSecurity.UNKNOWN -> return@facts RuleOutcome.NotApplicable
                WifiSecurity.WPA2, WifiSecurity.WPA3, WifiSecurity.OWE -> return@facts RuleOutcome.Pass
            }
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = severity,
                    title = if (wifi.security == WifiSecurity.OPEN) "Connected to an open Wi-Fi network ($name)"
                        else "Connected to Wi-Fi with outdated security (${wifi.security.name})",
                    detail = "Traffic between this computer and the router on $name is " +
                        (if (wifi.security == WifiSecurity.OPEN) "not encrypted at all" else "protected by " +
                            "${wifi.security.name}, which can be broken") + ". Anyone nearby can " +
                        "read what is not protected by the sites themselves, and can set up a copy " +
                        "of the network that this computer joins without asking.",
                    remediation = "Prefer a network with WPA2 or WPA3. On your own router, switch " +
                        "its security to WPA2 or WPA3 in its settings.",
                    evidence = mapOf("ssid" to (wifi.ssid ?: ""), "security" to wifi.security.name),
                ),
            )
        }
    }

    /** A network in range with the connected network's name but weaker security. */
    val EvilTwinWifi: BaseRule = object : BaseRule(
        id = "DSK-NET-012",
        category = Category.NETWORK,
        title = "No look-alike of your Wi-Fi network is in range",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val wifi = s.wifi ?: return@facts notOnWifi(d)
            val ssid = wifi.ssid ?: return@facts RuleOutcome.NotApplicable
            val current = rank(wifi.security) ?: return@facts RuleOutcome.NotApplicable
            val nearby = d.nearbyWifi ?: return@facts RuleOutcome.NotApplicable
            // Only a network with the same name and a lower security rank counts: the same name at
            // the same security is simply another access point of the same network.
            val twins = nearby.filter { n -> n.ssid == ssid && rank(n.security)?.let { it < current } == true }
            if (twins.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "A look-alike of \"$ssid\" with weaker security is in range",
                    detail = "You are connected to \"$ssid\" using ${wifi.security.name}. Another " +
                        "network with the same name is nearby using " +
                        twins.joinToString(", ") { it.security.name } + ". That is how an " +
                        "\"evil twin\" works: devices that remember the name join the copy, and " +
                        "its owner sees the traffic.",
                    remediation = "Do not join \"$ssid\" when Windows shows it as open or asks " +
                        "nothing. Turning off \"connect automatically\" for it helps.",
                    evidence = mapOf("ssid" to ssid, "security" to twins.joinToString(",") { it.security.name }),
                ),
            )
        }
    }

    /**
     * The router's identity: another device answering with the router's hardware address (subject
     * arp) and a router that differs from the one seen before on this Wi-Fi network (subject
     * router). A router seen for the first time is only recorded.
     */
    val RouterIdentity: BaseRule = object : BaseRule(
        id = "NET-WIFI-002",
        category = Category.NETWORK,
        title = "The router is the one this computer knows",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val shared = d.routerMacSharedWith
            val changed = s.wifi?.changed
            if (shared == null && changed == null) return@facts RuleOutcome.NotApplicable
            val findings = buildList {
                if (!shared.isNullOrEmpty()) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "Another device on the network answers as your router",
                        detail = "The router's hardware address also answers for " +
                            "${shared.joinToString(", ")}. One device claiming to be two is the mark " +
                            "of ARP spoofing: a machine on the network putting itself between you and " +
                            "the router to read or change traffic.",
                        remediation = "Disconnect from this network and reconnect later, or use a VPN " +
                            "on it. On your own network, check which device that address belongs to.",
                        subjectId = "arp",
                        evidence = mapOf("sharedWith" to shared.joinToString(",")),
                    ),
                )
                if (changed == true) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "The router on \"${s.wifi?.ssid ?: "this network"}\" is not the one seen before",
                        detail = "This network name was last seen with a different router. A new " +
                            "router from your provider explains it; so does someone nearby imitating " +
                            "the network.",
                        remediation = "If nobody replaced the router, forget the network and join it " +
                            "again only where you know it is the real one.",
                        subjectId = "router",
                        evidence = mapOf("ssid" to (s.wifi?.ssid ?: "")),
                    ),
                )
            }
            if (findings.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(findings)
        }
    }

    // ── Certificates ─────────────────────────────────────────────────────────

    /** Certificate authorities a user added to their own trust store; one finding per certificate. */
    val UserInstalledCa: BaseRule = object : BaseRule(
        id = "NET-CA-001",
        category = Category.NETWORK,
        title = "No extra certificate authority is trusted by your account",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val certs = s.userInstalledCaCerts ?: return RuleOutcome.NotApplicable
            if (certs.isEmpty()) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                certs.map { c ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Your account trusts an added certificate authority: ${c.subject}",
                        detail = "A certificate authority vouches for websites. This one was added to " +
                            "your account by hand or by a program (issued by ${c.issuer}). Whoever " +
                            "holds its key can impersonate any site to this account, including banks, " +
                            "without a warning.",
                        remediation = "If you do not know why it is there, remove it: certmgr.msc → " +
                            "Trusted Root Certification Authorities → Certificates.",
                        subjectId = c.thumbprint.ifBlank { c.subject },
                        evidence = mapOf("subject" to c.subject, "issuer" to c.issuer, "thumbprint" to c.thumbprint),
                    )
                },
            )
        }
    }

    /** Roots added to the machine store after installation, outside Microsoft's own updates. */
    val MachineAddedRootCa: BaseRule = object : BaseRule(
        id = "DSK-CA-001",
        category = Category.NETWORK,
        title = "No certificate authority was added to the computer",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val certs = d.machineRootCertificates ?: return@facts RuleOutcome.NotApplicable
            if (certs.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                certs.map { c ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "A certificate authority was added to this computer: ${c.subject}",
                        detail = "It was put into the machine's trusted roots after Windows was " +
                            "installed, and not by Microsoft's updates or by an organisation's policy. " +
                            "Every program and every account on this computer now trusts sites it " +
                            "vouches for. Some security and parental-control products add one to " +
                            "inspect encrypted traffic; so does adware.",
                        remediation = "If no product you installed explains it, remove it with " +
                            "Seldador's fix, which keeps a backup copy.",
                        subjectId = c.thumbprint.ifBlank { c.subject },
                        evidence = mapOf("subject" to c.subject, "issuer" to c.issuer, "thumbprint" to c.thumbprint),
                    )
                },
            )
        }
    }

    // ── Remote access ────────────────────────────────────────────────────────

    /**
     * Remote Desktop, SSH and screen sharing, one finding per service that accepts connections.
     * The subject is the service name as the collector gives it, which the fixes match.
     */
    val RemoteAccessOn: BaseRule = object : BaseRule(
        id = "DSK-RMT-001",
        category = Category.NETWORK,
        title = "Remote access into this computer is off",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val services = d.remoteAccessServices ?: return@facts RuleOutcome.NotApplicable
            val on = services.filter { it.enabled }
            if (on.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                on.map { r ->
                    // Sign-in that accepts a password alone is a step worse than one that needs
                    // Network Level Authentication or a key; unknown counts as the better case.
                    val weak = r.strongAuthRequired == false
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = if (weak) Severity.MEDIUM else Severity.LOW,
                        title = "\"${r.name}\" accepts connections from the network",
                        detail = "Anyone who can reach port ${r.port} can try to sign in to this " +
                            "computer through it. " + (if (weak) "It accepts a password alone, so " +
                            "password guessing is all it takes. " else "") + "Leave it on only if you " +
                            "use it.",
                        remediation = "Turn it off where you do not use it (Settings → System → " +
                            "Remote Desktop, or stop the service), or with Seldador's fix.",
                        subjectId = r.name,
                        evidence = buildMap {
                            put("port", r.port.toString())
                            r.strongAuthRequired?.let { put("strongAuthRequired", it.toString()) }
                        },
                    )
                },
            )
        }
    }

    /** Windows' remote administration services; subjects are their display names. */
    val RemoteAdministration: BaseRule = object : BaseRule(
        id = "DSK-RMT-002",
        category = Category.NETWORK,
        title = "Remote administration services are stopped",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            if (h.winrmRunning == null && h.remoteRegistryRunning == null) {
                return@facts RuleOutcome.NotApplicable
            }
            val running = listOfNotNull(
                "Windows Remote Management".takeIf { h.winrmRunning == true },
                "Remote Registry".takeIf { h.remoteRegistryRunning == true },
            )
            if (running.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                running.map { name ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "\"$name\" is running",
                        detail = "This service lets another computer administer this one over the " +
                            "network. IT departments use it; on a home computer it is an unused door " +
                            "that attackers already inside a network look for.",
                        remediation = "If nobody manages this computer remotely, stop it and set it to " +
                            "Disabled in Services, or use Seldador's fix.",
                        subjectId = name,
                        evidence = mapOf("service" to name, "state" to "Running"),
                    )
                },
            )
        }
    }

    /**
     * ALL is declared after every rule val, because an object's properties initialise in the
     * order written.
     */
    val ALL: List<Rule> = listOf(
        FirewallOff,
        ChattyNetworkProtocols,
        HostsFileRedirections,
        UnrecognisedDnsServer,
        ProxyScript,
        WeakWifi,
        EvilTwinWifi,
        RouterIdentity,
        UserInstalledCa,
        MachineAddedRootCa,
        RemoteAccessOn,
        RemoteAdministration,
    )

    /** Runs [body] on the desktop facts; without them the rule is not applicable. */
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.let(body) ?: RuleOutcome.NotApplicable

    /** No Wi-Fi snapshot: verified off Wi-Fi when the collector says so, otherwise unknown. */
    private fun notOnWifi(d: DesktopFacts): RuleOutcome =
        if (d.wifiConnected == false) RuleOutcome.DoesNotApply("This computer is not using Wi-Fi right now.")
        else RuleOutcome.NotApplicable

    /** Strength order of Wi-Fi security; null for UNKNOWN, which is no verdict. */
    private fun rank(w: WifiSecurity): Int? = when (w) {
        WifiSecurity.OPEN -> 0
        WifiSecurity.WEP, WifiSecurity.OWE -> 1
        WifiSecurity.WPA -> 2
        WifiSecurity.WPA2 -> 3
        WifiSecurity.WPA3 -> 4
        WifiSecurity.UNKNOWN -> null
    }

    /** Lower-cased, without brackets or an IPv6 zone ("fe80::1%eth0" gives "fe80::1"). */
    private fun normalise(address: String): String =
        address.trim().removePrefix("[").removeSuffix("]").substringBefore('%').lowercase()
}
