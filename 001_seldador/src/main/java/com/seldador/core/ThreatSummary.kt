/*
 * The threats screen's view of a scan report: one LevelSummary per category in declaration
 * order, every finding worst first, and whether the collection was incomplete.
 */
package com.seldador.core

import com.seldador.core.model.Category
import com.seldador.core.model.ScoredFinding
import com.seldador.core.model.Severity

/** A [ScanReport] grouped by level; [incomplete] marks a collection that did not finish. */
data class ThreatSummary(
    val levels: List<LevelSummary>,
    val allFindings: List<ScoredFinding>,
    val incomplete: Boolean,
) {
    val totalRules: Int get() = levels.sumOf { it.total }
    val totalFound: Int get() = levels.sumOf { it.found }
    val totalClear: Int get() = levels.sumOf { it.clear }
    val totalNotCheckable: Int get() = levels.sumOf { it.notCheckable }

    /** How many findings have [severity]. */
    fun countOf(severity: Severity): Int = allFindings.count { it.finding.severity == severity }

    companion object {
        fun from(report: ScanReport, incomplete: Boolean): ThreatSummary {
            val findings = report.result.findings
            val levels = Category.entries.map { cat ->
                val rules = report.rules.filter { it.category == cat }
                LevelSummary(
                    category = cat,
                    total = rules.size,
                    found = rules.count { it.outcome == RuleReport.Outcome.FAILED },
                    clear = rules.count { it.outcome == RuleReport.Outcome.PASSED },
                    doesNotApply = rules.count { it.doesNotApply },
                    unobservable = report.skippedUnobservable.count { it.category == cat },
                    // Severity is declared worst first, so the lowest ordinal is the worst.
                    worst = findings.map { it.finding }
                        .filter { it.category == cat && it.severity.isActionable }
                        .minByOrNull { it.severity.ordinal }?.severity,
                )
            }
            val sorted = findings.sortedWith(
                compareBy<ScoredFinding> { it.finding.severity.ordinal }.thenByDescending { it.deduction },
            )
            return ThreatSummary(levels, sorted, incomplete)
        }
    }
}
