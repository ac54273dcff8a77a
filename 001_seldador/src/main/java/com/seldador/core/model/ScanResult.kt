package com.seldador.core.model

/** The outcome of one scan. */
data class ScanResult(
    val score: Int,
    val grade: Grade,
    val findings: List<ScoredFinding>,
    val categories: List<CategoryScore>,
    val checksRun: Int,
    val checksPassed: Int,
    val checksSkipped: Int,
    val platform: Platform,
    val intelBundleDate: String?,
    val intelStalenessDays: Int?,
    /** Epoch milliseconds. */
    val scannedAt: Long
) {
    /** Findings that ask for action (all but INFO). */
    val actionableFindings: List<ScoredFinding> get() = findings.filter { it.severity.isActionable }
}
