/*
 * Builds a ThreatSummary from a scan of SAMPLE, marked incomplete, and checks the per-category
 * levels, the per-severity finding counts and the order of findings.
 */
package com.seldador.core

import com.seldador.core.model.Category
import com.seldador.core.model.Severity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ThreatSummaryTest {
    @Test
    fun `levels count found, clear and not checkable per category and the census per severity`() {
        val summary = ThreatSummary.from(SeldadorScanner().scan(SAMPLE), incomplete = true)
        val levels = summary.levels.associateBy { it.category }

        assertEquals(Category.entries, summary.levels.map { it.category })
        val device = levels.getValue(Category.DEVICE_INTEGRITY)
        // These are counted per rule, not per finding: VBS-001 and SVC-001 are found, TPM-001 is
        // clear.
        assertEquals(listOf(2, 1), listOf(device.found, device.clear))
        assertEquals(Severity.MEDIUM, device.worst)
        assertEquals(Severity.HIGH, levels.getValue(Category.NETWORK).worst)
        // SAC-001 passed with only an INFO note: clear, and no worst severity for that.
        val apps = levels.getValue(Category.APP_HYGIENE)
        assertEquals(listOf(0, 1, 1), listOf(apps.found, apps.clear, apps.doesNotApply))
        assertNull(apps.worst)
        // In every category, each rule is either answered or not checkable.
        summary.levels.forEach { assertEquals(it.total, it.answered + it.notCheckable, it.category.name) }

        assertEquals(DefaultRules.ALL.size, summary.totalRules)
        assertEquals(listOf(3, 2), listOf(summary.totalFound, summary.totalClear))
        // These are per finding: five in all, namely AI-001, VBS-001, the two SVC-001 findings and
        // SAC-001's INFO note.
        assertEquals(listOf(0, 1, 3, 0, 1), Severity.entries.map { summary.countOf(it) })
        // The HIGH finding from AI-001 is listed first.
        assertEquals(Severity.HIGH, summary.allFindings.first().severity)
        assertEquals(true, summary.incomplete)
    }
}
