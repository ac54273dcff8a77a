package com.seldador.desktop.collect

import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import java.io.File

/**
 * This computer's collector: the [PlatformCollector] for the running OS, whose reads are put
 * together into the one [DeviceSnapshot] the scanner takes.
 */
class DesktopCollector private constructor(private val platform: PlatformCollector) {
    val os: DesktopOs get() = platform.os

    /**
     * One collection. The intel date and staleness are copied in so the scanner can carry them
     * into its result.
     */
    fun collect(intel: DesktopIntelSnapshot): DeviceSnapshot {
        return DeviceSnapshot(
            desktop = platform.collect(intel),
            diskEncrypted = platform.diskEncrypted(),
            screenLock = platform.screenLock(),
            screenLockTimeoutSeconds = platform.screenLockTimeoutSeconds(),
            userInstalledCaCerts = platform.userInstalledCaCerts(),
            dnsServers = platform.dnsServers(),
            proxy = platform.proxyHostPort(),
            wifi = platform.wifi(),
            intelBundleDate = intel.builtOn,
            intelStalenessDays = intel.stalenessDays,
        )
    }

    companion object {
        /** The OS from `os.name`, or null when it is none of the three Seldador can read. */
        fun detectOs(): DesktopOs? {
            val name = System.getProperty("os.name").orEmpty().lowercase()
            // Checked before "win", which "darwin" also contains.
            return when {
                "mac" in name || "darwin" in name -> DesktopOs.MACOS
                "win" in name -> DesktopOs.WINDOWS
                "linux" in name -> DesktopOs.LINUX
                else -> null
            }
        }

        /** A fresh collector for this OS, or null when [detectOs] does not know it. */
        fun forCurrentOs(): DesktopCollector? = when (detectOs()) {
            DesktopOs.WINDOWS -> DesktopCollector(WindowsCollector())
            DesktopOs.MACOS -> DesktopCollector(MacCollector())
            DesktopOs.LINUX -> DesktopCollector(LinuxCollector())
            null -> null
        }
    }
}

/** The user-facing Pictures folder, through OneDrive when Known-Folder-Move
 *  relocated it there, or null if neither location exists. */
fun picturesFolder(): File? {
    val home = System.getProperty("user.home") ?: return null
    // The home folder is tried before the OneDrive one, and plain files never match.
    return listOf(File(home, "Pictures"), File(home, "OneDrive/Pictures"))
        .firstOrNull { it.isDirectory }
}
