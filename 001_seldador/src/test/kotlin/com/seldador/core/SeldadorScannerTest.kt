/*
 * Runs SeldadorScanner end to end on SAMPLE, a Windows snapshot whose inline notes give each
 * rule's expected result, and checks the report against them. The first test covers rule outcomes,
 * the score arithmetic, grade, per-category deductions and skip counts. The second checks that a
 * fact that throws when read, or a snapshot of another platform, ends up skipped rather than
 * passed. The third checks the 25-point cap per category and that total deductions stop at 100.
 * SAMPLE is internal so that ThreatSummaryTest can reuse it. Each variant is made with copy, so
 * the other facts stay as listed above.
 */
package com.seldador.core

import com.seldador.core.RuleReport.Outcome.FAILED
import com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE
import com.seldador.core.RuleReport.Outcome.PASSED
import com.seldador.core.model.AiFacts
import com.seldador.core.model.AntivirusPosture
import com.seldador.core.model.Category
import com.seldador.core.model.CredentialBearingFile
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Grade
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.ListeningPort
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A Windows machine with three failing rules, two passes (one with a note) and two that do not apply. */
internal val SAMPLE = DeviceSnapshot(
    desktop = DesktopFacts(
        os = DesktopOs.WINDOWS,
        hardening = HardeningFacts(
            memoryIntegrityRunning = false, memoryIntegrityAvailable = true,  // VBS-001 MEDIUM
            credentialGuardSupportedEdition = false,                          // VBS-002 does not apply (Home)
            tpmWorking = true,                                                // TPM-001 pass
            smartAppControlState = 0,                                         // SAC-001 INFO only
            unquotedServicePaths = listOf("Updater Svc", "Print Helper"),     // SVC-001 MEDIUM x2
        ),
        listeningPorts = listOf(
            ListeningPort("0.0.0.0", 11434, "ollama.exe"),                    // AI-001 HIGH
            ListeningPort("127.0.0.1", 1234, "lm studio"),                    // loopback: not exposed
        ),
        ai = AiFacts(aiApps = emptyList()),                                   // AI-012 does not apply
    ),
    intelBundleDate = "2026-01-10",
    intelStalenessDays = 3,
)

class SeldadorScannerTest {
    private fun outcomes(report: ScanReport) = report.rules.associate { it.ruleId to it.outcome }

    @Test
    fun `a scan fails, passes and skips the right rules and scores them`() {
        // One scan feeds every assertion below; byId gives direct access to each rule's report.
        val report = SeldadorScanner().scan(SAMPLE)
        val r = report.result
        val byId = report.rules.associateBy { it.ruleId }

        // Compared as a set, so the order in which the report lists rules does not matter.
        assertEquals(setOf("DSK-VBS-001", "DSK-SVC-001", "DSK-AI-001"), report.rules.filter { it.outcome == FAILED }.map { it.ruleId }.toSet())
        assertEquals(PASSED, byId.getValue("DSK-TPM-001").outcome)
        // An INFO-only Fail passes but keeps its finding.
        assertEquals(PASSED, byId.getValue("DSK-SAC-001").outcome)
        // The finding stays in the scored list with severity INFO even though the rule counts as
        // passed.
        assertEquals(listOf(Severity.INFO), r.findings.filter { it.finding.ruleId == "DSK-SAC-001" }.map { it.severity })
        // DoesNotApply keeps its reason and counts as "does not apply", a null fact as not checkable.
        assertEquals("No AI apps found on this computer", byId.getValue("DSK-AI-012").notApplicableReason)
        // VBS-002 is skipped for the Home edition and AI-012 for the empty app list. CFA-001 reads
        // a fact that SAMPLE leaves unset, so it lands in the other list.
        assertEquals(setOf("DSK-VBS-002", "DSK-AI-012"), report.skippedDoesNotApply.map { it.ruleId }.toSet())
        assertTrue(byId.getValue("DSK-CFA-001") in report.skippedUnobservable)

        // 100 - (MEDIUM 9 + SVC 9 + half 4 + HIGH 15) = 63.
        assertEquals(63, r.score)
        assertEquals(Grade.FAIR, r.grade)
        // Largest first: AI-001 at 15, VBS-001 at 9, then the two SVC-001 findings at 9 and at
        // half, 4. The INFO finding is not in this list.
        assertEquals(listOf(15, 9, 9, 4), r.actionableFindings.map { it.deduction })
        // 100 - 63 = 37 = 15 + 9 + 9 + 4, so the INFO finding adds nothing to the total.
        assertEquals(100 - r.score, r.findings.sumOf { it.deduction })
        // Device integrity is 9 + 9 + 4 = 22 and network is 15. Only categories that lost points
        // appear, so there is no app-hygiene entry.
        assertEquals(
            mapOf(Category.DEVICE_INTEGRITY to 22, Category.NETWORK to 15),
            r.categories.associate { it.category to it.deduction },
        )
        // Not-applicable rules are not counted as run. Only passes and fails are.
        assertEquals(r.checksPassed + report.rules.count { it.outcome == FAILED }, r.checksRun)
        assertEquals(report.skippedDoesNotApply.size + report.skippedUnobservable.size, r.checksSkipped)
        // Every rule is either run or skipped, so the two counts together cover the whole rule
        // list.
        assertEquals(DefaultRules.ALL.size, r.checksRun + r.checksSkipped)
        // SAMPLE does not set platform, yet the result reports DESKTOP. The intel date and
        // staleness pass through unchanged.
        assertEquals(Triple(Platform.DESKTOP, "2026-01-10", 3), Triple(r.platform, r.intelBundleDate, r.intelStalenessDays))
    }

    @Test
    fun `a rule that throws, or a snapshot of another platform, is never a pass`() {
        // A collector bug: a port list that fails when read.
        val broken = object : AbstractList<ListeningPort>() {
            override val size get() = 1
            override fun get(index: Int): ListeningPort = throw IllegalStateException("unreadable")
        }
        val thrown = SeldadorScanner().scan(SAMPLE.copy(desktop = SAMPLE.desktop!!.copy(listeningPorts = broken)))
        val ai001 = thrown.rules.single { it.ruleId == "DSK-AI-001" }
        // The throw makes AI-001 not checkable rather than failed or passed.
        assertEquals(NOT_APPLICABLE, ai001.outcome)
        assertTrue(ai001 in thrown.skippedUnobservable)
        // Dropping AI-001's HIGH finding returns its 15 points: 63 + 15 = 78.
        assertEquals(63 + 15, thrown.result.score)

        // The same failing facts on a phone snapshot: no desktop rule runs, nothing is found.
        val phone = SeldadorScanner().scan(SAMPLE.copy(platform = Platform.PHONE))
        // The set is derived from each rule's platforms, and the next line makes sure the loop
        // below cannot pass by checking nothing.
        val desktopOnly = DefaultRules.ALL.filter { Platform.PHONE !in it.platforms }.map { it.id }.toSet()
        assertTrue(desktopOnly.isNotEmpty())
        phone.rules.filter { it.ruleId in desktopOnly }.forEach {
            assertEquals(NOT_APPLICABLE, it.outcome, it.ruleId)
            // A platform skip has no reason text. This sets it apart from a DoesNotApply with a
            // reason, like AI-012 above.
            assertTrue(it.doesNotApply && it.notApplicableReason == null, it.ruleId)
        }
        assertTrue(phone.result.findings.none { it.finding.ruleId in desktopOnly })
        assertEquals(Platform.PHONE, phone.result.platform)
    }

    @Test
    fun `a category is capped at 25 and the findings always add up to 100 minus the score`() {
        // Seven unquoted service paths give seven SVC-001 findings.
        val services = (1..7).map { "Service $it" }
        // Clearing the ports removes AI-001, so device integrity is the only category that loses
        // points.
        val capped = SeldadorScanner().scan(
            SAMPLE.copy(desktop = SAMPLE.desktop!!.copy(
                hardening = SAMPLE.desktop!!.hardening!!.copy(unquotedServicePaths = services),
                listeningPorts = emptyList(),
            )),
        ).result
        // VBS 9 + SVC 9 + 6 x 4 = 42, capped to 25 and shared out over the eight findings.
        val device = capped.categories.single { it.category == Category.DEVICE_INTEGRITY }
        // 42 uncapped over VBS-001 plus seven SVC findings, cut to 25.
        assertEquals(Triple(25, 42, true), Triple(device.deduction, device.uncappedDeduction, device.capped))
        val deviceFindings = capped.findings.filter { it.finding.category == Category.DEVICE_INTEGRITY }
        assertEquals(25, deviceFindings.sumOf { it.deduction })
        // baseDeduction keeps each finding's uncapped share, while deduction holds its part of the
        // capped 25.
        assertEquals(42, deviceFindings.sumOf { it.baseDeduction })
        // 100 - 25 = 75.
        assertEquals(Pair(75, Grade.GOOD), capped.score to capped.grade)

        // Four categories near or at the cap and one more LOW: 25 + 25 + 25 + 22 + 4 = 101 > 100.
        val worst = SeldadorScanner().scan(
            SAMPLE.copy(desktop = SAMPLE.desktop!!.copy(
                hardening = SAMPLE.desktop!!.hardening!!.copy(
                    unquotedServicePaths = services,
                    credentialGuardSupportedEdition = true, credentialGuardRunning = false,
                    lockoutThreshold = 0, builtinAdministratorEnabled = true,
                ),
                listeningPorts = (1..3).map { ListeningPort("0.0.0.0", 8000 + it, "ollama") },
                antivirusPosture = AntivirusPosture(unwantedAppBlocking = false),
                ai = AiFacts(configsWithCredentials = (1..6).map { CredentialBearingFile("C:\\cfg$it.json", 1) }),
            )),
        ).result
        // The 101 points of deductions stop the score at 0, not -1.
        assertEquals(Pair(0, Grade.AT_RISK), worst.score to worst.grade)
        assertEquals(100, worst.findings.sumOf { it.deduction })
        // Both the per-finding and the per-category deductions are trimmed to exactly 100.
        assertEquals(100, worst.categories.sumOf { it.deduction })
    }
}
