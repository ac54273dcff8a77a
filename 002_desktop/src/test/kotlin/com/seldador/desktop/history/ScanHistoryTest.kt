/*
 * Records scan reports to a temporary JSON-lines history file under different settings, reads them
 * back as Snapshots and diffs two of them. A finding is keyed by its rule id alone when its
 * subject is empty, and by rule and subject joined with '#' otherwise, as the expected B#x key
 * shows.
 */
package com.seldador.desktop.history

import com.seldador.core.ScanReport
import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Grade
import com.seldador.core.model.Platform
import com.seldador.core.model.ScanResult
import com.seldador.core.model.ScoredFinding
import com.seldador.core.model.Severity
import com.seldador.desktop.Settings
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ScanHistoryTest {
    @TempDir
    lateinit var dir: File

    /**
     * Builds a report with fixed scores, grade and counts, stamped with the given scan time,
     * holding one medium network finding per rule and subject pair.
     */
    private fun report(at: Long, vararg found: Pair<String, String>) = ScanReport(
        ScanResult(
            90, Grade.GOOD,
            found.map { (rule, subject) ->
                ScoredFinding(Finding(rule, Category.NETWORK, Severity.MEDIUM, "title $rule", "d", "r", subject), 5, 5)
            },
            emptyList(), 10, 9, 2, Platform.DESKTOP, "2026-09-02", 3, at,
        ),
        emptyList(),
    )

    @Test
    fun `scans recorded with history on read back, and two of them give what resolved, appeared and stayed`() {
        val file = File(dir, "history.jsonl")
        val on = Settings(keepHistory = true)
        ScanHistory.record(report(2000, "B" to "x", "C" to ""), on, file)
        // Written after the 2000 scan, yet all is expected to return it first, so reading orders
        // snapshots by scannedAt rather than by file position.
        ScanHistory.record(report(1000, "A" to "", "B" to "x"), on, file)
        // History off: nothing is written.
        ScanHistory.record(report(3000, "D" to ""), Settings(), file)

        val all = ScanHistory.all(file)
        assertEquals(listOf(1000L, 2000L), all.map { it.scannedAt })
        // The stored snapshot flattens enums to their names and keeps each finding's rule,
        // subject, severity, category, title and the first score of the scored finding.
        assertEquals(
            Snapshot(
                1000, "DESKTOP", 90, "GOOD", 10, 9, 2, "2026-09-02", 3,
                listOf(SnapFinding("A", "", "MEDIUM", "NETWORK", "title A", 5), SnapFinding("B", "x", "MEDIUM", "NETWORK", "title B", 5)),
            ),
            all[0],
        )

        // Comparing older with newer: A, only in the first, is resolved; C, only in the second,
        // has appeared; B with subject x, present in both, is unchanged.
        val change = ScanHistory.changesBetween(all[0], all[1])
        assertEquals(listOf("A"), change.resolved.map { it.key })
        assertEquals(listOf("C"), change.appeared.map { it.key })
        assertEquals(listOf("B#x"), change.unchanged.map { it.key })
    }
}
