/*
 * Runs each protection rule through RuleCase, then checks two cases outside that pattern:
 * Defender-only settings read while another antivirus is present, and signature age on macOS.
 * Snapshots for the Defender-only rules name the product, because the outcome depends on which
 * antivirus is reported.
 */
package com.seldador.core.rules

import com.seldador.core.model.AntivirusPosture
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.HardeningFacts
import kotlin.test.Test
import kotlin.test.assertEquals

class ProtectionRulesTest {
    /**
     * Names Defender as the product, so the Defender-only rules judge the posture instead of
     * returning DoesNotApply.
     */
    private fun av(p: AntivirusPosture) = win { copy(antivirusProduct = "Microsoft Defender Antivirus", antivirusPosture = p) }
    private fun hard(h: HardeningFacts) = win { copy(hardening = h) }

    /**
     * Each case below sets only the fact its rule reads, so other rules' facts stay unset.
     */
    @Test
    fun `each protection rule passes, fails with the subjects and evidence the fixes read, and is not checkable without its fact`() {
        // The thresholds show at their boundaries: signatures 7 days old pass and 8 fail, and 45
        // days since the last update pass while 46 fail. Realtime protection with the product
        // named but its flag unset is not checkable. For Defender features only those turned off
        // become subjects, with behaviour monitoring before network inspection and both with empty
        // evidence. Download scanning is on, so it does not appear.
        listOf(
            RuleCase(
                ProtectionRules.RealtimeProtectionOff, win { copy(antivirusProduct = "Microsoft Defender") },
                win { copy(antivirusRealtimeEnabled = true) },
                win { copy(antivirusProduct = "Microsoft Defender", antivirusRealtimeEnabled = false) },
                mapOf("" to mapOf("product" to "Microsoft Defender")),
            ),
            RuleCase(
                ProtectionRules.StaleDefinitions, win(),
                win { copy(antivirusSignatureAgeDays = 7) },
                win { copy(antivirusSignatureAgeDays = 8) },
                mapOf("" to mapOf("ageDays" to "8")),
            ),
            RuleCase(
                ProtectionRules.DefenderFeaturesOff, av(AntivirusPosture()),
                av(AntivirusPosture(behaviourMonitoringEnabled = true, downloadScanningEnabled = true, networkInspectionEnabled = true)),
                av(AntivirusPosture(behaviourMonitoringEnabled = false, downloadScanningEnabled = true, networkInspectionEnabled = false)),
                mapOf("behaviour monitoring" to emptyMap(), "network inspection" to emptyMap()),
            ),
            RuleCase(
                ProtectionRules.TamperProtectionOff, av(AntivirusPosture()),
                av(AntivirusPosture(tamperProtectionEnabled = true)),
                av(AntivirusPosture(tamperProtectionEnabled = false)),
                mapOf("" to emptyMap()),
            ),
            RuleCase(
                ProtectionRules.ActiveThreats, av(AntivirusPosture()),
                av(AntivirusPosture(activeThreatNames = emptyList())),
                av(AntivirusPosture(activeThreatNames = listOf("Trojan:Win32/Wacatac"))),
                mapOf("" to mapOf("threats" to "Trojan:Win32/Wacatac")),
            ),
            RuleCase(
                ProtectionRules.AppReputationOff, win(),
                win { copy(appReputationEnabled = true) },
                win { copy(appReputationEnabled = false) },
                mapOf("" to emptyMap()),
            ),
            RuleCase(
                ProtectionRules.VulnerableDriversLoaded, win(),
                win { copy(loadedVulnerableDrivers = emptyList()) },
                win { copy(loadedVulnerableDrivers = listOf("RTCore64.sys")) },
                mapOf("" to mapOf("drivers" to "RTCore64.sys")),
            ),
            RuleCase(
                ProtectionRules.PowerShell2Present, hard(HardeningFacts()),
                hard(HardeningFacts(powerShellV2Present = false)),
                hard(HardeningFacts(powerShellV2Present = true)),
                mapOf("" to emptyMap()),
            ),
            RuleCase(
                ProtectionRules.WeakOfficeMacros, hard(HardeningFacts()),
                hard(HardeningFacts(weakOfficeMacroSettings = emptyList())),
                hard(HardeningFacts(weakOfficeMacroSettings = listOf("Word: all macros enabled"))),
                mapOf("" to mapOf("settings" to "Word: all macros enabled")),
            ),
            RuleCase(
                ProtectionRules.AutomaticUpdatesOff, win(),
                win { copy(automaticUpdatesEnabled = true) },
                win { copy(automaticUpdatesEnabled = false) },
                mapOf("" to emptyMap()),
            ),
            RuleCase(
                ProtectionRules.PendingUpdates, win(),
                win { copy(pendingSecurityUpdates = 0) },
                win { copy(pendingSecurityUpdates = 3) },
                mapOf("" to mapOf("pending" to "3")),
            ),
            RuleCase(
                ProtectionRules.UpdatesStale, win(),
                win { copy(daysSinceLastUpdate = 45) },
                win { copy(daysSinceLastUpdate = 46) },
                mapOf("" to mapOf("daysSinceLastUpdate" to "46")),
            ),
        ).forEach { it.verify() }

        // Defender's own settings do not apply under another antivirus, and XProtect ages longer.
        val other = win { copy(antivirusProduct = "ESET Security", antivirusPosture = AntivirusPosture(tamperProtectionEnabled = false)) }
        // Both rules must give the same DoesNotApply text, which names the antivirus that was
        // found, even though this posture has tamper protection off.
        listOf(ProtectionRules.DefenderFeaturesOff, ProtectionRules.TamperProtectionOff).forEach {
            assertEquals(
                RuleOutcome.DoesNotApply("This is a Microsoft Defender setting, and ESET Security is the antivirus here."),
                it.check(other),
            )
        }
        // A signature age of 30 days passes with XProtect on macOS, while 8 already fails on
        // Windows, so the limit depends on the platform or product.
        val mac = DeviceSnapshot(desktop = DesktopFacts(os = DesktopOs.MACOS, antivirusProduct = "XProtect", antivirusSignatureAgeDays = 30))
        assertEquals(RuleOutcome.Pass, ProtectionRules.StaleDefinitions.check(mac))
    }
}
