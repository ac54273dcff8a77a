package com.seldador.core.model

/**
 * What a desktop collector read. Every property but [os] is null when it was not read, so null
 * stays distinct from false or empty.
 */
data class DesktopFacts(
    val os: DesktopOs,
    val osBuild: String? = null,
    val wifiConnected: Boolean? = null,
    /** Files the antivirus could not scan. */
    val antivirusUnscanned: Int? = null,
    val networkConnected: Boolean? = null,
    /** Other networks seen with the same router hardware address. */
    val routerMacSharedWith: List<String>? = null,
    /** This router was seen for the first time. */
    val routerFirstSeen: Boolean? = null,
    val hostsEntries: List<HostsEntry>? = null,
    val nearbyWifi: List<NearbyWifi>? = null,
    val proxyPacUrl: String? = null,
    val proxySettingsRead: Boolean? = null,
    val firewallEnabled: Boolean? = null,
    val firewallProfilesOff: List<String>? = null,
    val antivirusProduct: String? = null,
    val antivirusRealtimeEnabled: Boolean? = null,
    val antivirusSignatureAgeDays: Int? = null,
    /** SmartScreen on Windows, Gatekeeper on macOS. */
    val appReputationEnabled: Boolean? = null,
    val secureBootEnabled: Boolean? = null,
    val systemIntegrityProtectionEnabled: Boolean? = null,
    val automaticUpdatesEnabled: Boolean? = null,
    val pendingSecurityUpdates: Int? = null,
    val daysSinceLastUpdate: Int? = null,
    val sessionIsAdministrator: Boolean? = null,
    val administratorAccounts: List<String>? = null,
    val passwordlessAccounts: List<String>? = null,
    val guestAccountEnabled: Boolean? = null,
    val lockOnWakeEnabled: Boolean? = null,
    val remoteAccessServices: List<RemoteAccessService>? = null,
    val listeningPorts: List<ListeningPort>? = null,
    val autoRunEntries: List<AutoRunEntry>? = null,
    val autoRunBlockedForRemovable: Boolean? = null,
    val removableDrives: List<RemovableDrive>? = null,
    val rememberedUsbDevices: List<String>? = null,
    /** Autorun sources that failed to read. */
    val autoRunSourcesUnread: List<String>? = null,
    /** Autorun keys that refused access. */
    val autoRunKeysUnread: List<String>? = null,
    val reachableFromNetwork: List<ListeningPort>? = null,
    val unattributedReachable: Int? = null,
    val machineRootCertificates: List<CaCertificate>? = null,
    val runningProcesses: List<ProcessImage>? = null,
    val processPathsUnreadable: Int? = null,
    val hashSelfTestOk: Boolean? = null,
    val ai: AiFacts? = null,
    val hardening: HardeningFacts? = null,
    val antivirusPosture: AntivirusPosture? = null,
    val browserExtensions: List<BrowserExtension>? = null,
    val browserExtensionsUnread: List<String>? = null,
    /** The probe ran to its end. */
    val collectionCompleted: Boolean? = null,
    /** The probe's output was cut short. */
    val collectionTruncated: Boolean? = null,
    val probeLanguageMode: String? = null,
    val installedPrograms: List<InstalledProgram>? = null,
    val loadedVulnerableDrivers: List<String>? = null
)
