package com.seldador.core.model

/** Everything the rules check, for one device. Null means not read. */
data class DeviceSnapshot(
    val platform: Platform = Platform.DESKTOP,
    val desktop: DesktopFacts? = null,
    val diskEncrypted: Boolean? = null,
    val screenLock: ScreenLock? = null,
    val screenLockTimeoutSeconds: Int? = null,
    val userInstalledCaCerts: List<CaCertificate>? = null,
    val dnsServers: List<String>? = null,
    /** Proxy host and port. */
    val proxy: Pair<String, Int>? = null,
    val wifi: WifiSnapshot? = null,
    val passwordAudit: PasswordAudit? = null,
    val photosScanned: Int? = null,
    val photosWithLocation: Int? = null,
    /** Build date (yyyy-MM-dd) of the threat intel used. */
    val intelBundleDate: String? = null,
    val intelStalenessDays: Int? = null
)
