/*
 * Runs every rule of DefaultRules against one DeviceSnapshot and scores what they found. A rule
 * written for another platform, one whose facts are missing, and one that throws all come out
 * NOT_APPLICABLE, never as a pass. A Fail whose findings are all informational counts as PASSED and
 * keeps its findings. Each finding deducts by severity; further findings of the same rule deduct
 * half; each category's deduction is capped; the score is 100 minus what is left, and the
 * findings' deductions always add up to 100 minus the score.
 */
package com.seldador.core

import com.seldador.core.model.CategoryScore
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Grade
import com.seldador.core.model.ScanResult
import com.seldador.core.model.ScoredFinding
import com.seldador.core.model.Severity
import com.seldador.core.rules.RuleOutcome

/** Turns a [DeviceSnapshot] into a scored [ScanReport]. */
class SeldadorScanner {

    fun scan(snapshot: DeviceSnapshot): ScanReport {
        // The findings of each rule that failed, kept per rule for the same-rule discount.
        val found = mutableListOf<List<Finding>>()
        val rules = DefaultRules.ALL.map { rule ->
            val inScope = snapshot.platform in rule.platforms
            fun report(outcome: RuleReport.Outcome, reason: String? = null) =
                RuleReport(rule.id, rule.description, outcome, inScope, rule.category, reason)
            if (!inScope) return@map report(RuleReport.Outcome.NOT_APPLICABLE)
            // A rule that throws could not check anything, so it is not checkable.
            val outcome = try {
                rule.check(snapshot)
            } catch (e: Exception) {
                RuleOutcome.NotApplicable
            }
            when (outcome) {
                RuleOutcome.Pass -> report(RuleReport.Outcome.PASSED)
                RuleOutcome.NotApplicable -> report(RuleReport.Outcome.NOT_APPLICABLE)
                is RuleOutcome.DoesNotApply -> report(RuleReport.Outcome.NOT_APPLICABLE, outcome.reason)
                is RuleOutcome.Fail -> {
                    found += outcome.findings
                    // Informational findings cost nothing and do not fail the rule.
                    val failed = outcome.findings.any { it.severity.isActionable }
                    report(if (failed) RuleReport.Outcome.FAILED else RuleReport.Outcome.PASSED)
                }
            }
        }

        val (findings, categories) = score(found)
        val total = categories.sumOf { it.deduction }
        val score = (100 - total).coerceIn(0, 100)
        val ran = rules.count { it.outcome != RuleReport.Outcome.NOT_APPLICABLE }
        val result = ScanResult(
            score,
            grade(score),
            findings,
            categories,
            ran,
            rules.count { it.outcome == RuleReport.Outcome.PASSED },
            rules.size - ran,
            snapshot.platform,
            snapshot.intelBundleDate,
            snapshot.intelStalenessDays,
            System.currentTimeMillis(),
        )
        return ScanReport(result, rules)
    }

    /**
     * Scores the findings of each failed rule. Within a rule the most severe finding deducts in
     * full and each further one half (at least 1). A category deducts at most [CATEGORY_CAP], and
     * all categories together at most 100; a capped amount is shared out over its findings by
     * largest remainder, so the findings always add up to their category and to 100 minus the score.
     */
    private fun score(perRule: List<List<Finding>>): Pair<List<ScoredFinding>, List<CategoryScore>> {
        val base = perRule.flatMap { fs ->
            fs.sortedBy { it.severity.ordinal }.mapIndexed { i, f ->
                val full = deduction(f.severity)
                f to if (i == 0 || full == 0) full else maxOf(1, full / 2)
            }
        }
        val byCategory = base.groupBy { it.first.category }
        val capped = byCategory.values.flatMap { list ->
            val sum = list.sumOf { it.second }
            val shares = if (sum > CATEGORY_CAP) apportion(list.map { it.second }, CATEGORY_CAP) else list.map { it.second }
            list.zip(shares) { (f, b), d -> ScoredFinding(f, d, b) }
        }
        val overall = capped.sumOf { it.deduction }
        val scored = if (overall <= 100) capped else {
            apportion(capped.map { it.deduction }, 100).zip(capped) { d, sf -> sf.copy(deduction = d) }
        }
        val categories = scored.groupBy { it.finding.category }
            .filterValues { list -> list.any { it.finding.severity.isActionable } }
            .map { (cat, list) ->
                val uncapped = list.sumOf { it.baseDeduction }
                CategoryScore(
                    cat,
                    list.sumOf { it.deduction },
                    uncapped.takeIf { it > CATEGORY_CAP },
                    list.count { it.finding.severity.isActionable },
                )
            }
        val ordered = scored.sortedWith(
            compareByDescending<ScoredFinding> { it.deduction }.thenBy { it.finding.severity.ordinal },
        )
        return ordered to categories
    }

    /** Splits [total] over [weights] in proportion, largest remainders first; ties go to the earlier. */
    private fun apportion(weights: List<Int>, total: Int): List<Int> {
        val sum = weights.sum()
        val shares = weights.map { it * total / sum }.toMutableList()
        val left = total - shares.sum()
        weights.indices.sortedByDescending { weights[it] * total % sum }.take(left).forEach { shares[it]++ }
        return shares
    }

    private fun deduction(severity: Severity): Int = when (severity) {
        Severity.CRITICAL -> 25
        Severity.HIGH -> 15
        Severity.MEDIUM -> 9
        Severity.LOW -> 4
        Severity.INFO -> 0
    }

    private fun grade(score: Int): Grade = when {
        score >= 90 -> Grade.STRONG
        score >= 75 -> Grade.GOOD
        score >= 50 -> Grade.FAIR
        score >= 25 -> Grade.WEAK
        else -> Grade.AT_RISK
    }

    private companion object {
        /** The most one category can deduct, so one bad area cannot sink the score. */
        const val CATEGORY_CAP = 25
    }
}
