package com.seldador.core.model

/** A finding with the points it cost. */
data class ScoredFinding(
    val finding: Finding,
    /** Points deducted after the category cap. */
    val deduction: Int,
    /** Points before the cap. */
    val baseDeduction: Int,
    /** Multiplies the severity weight when ranking what to fix first. */
    val priorityBoost: Int = 1
) {
    val severity: Severity get() = finding.severity
}
