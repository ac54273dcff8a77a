package com.seldador.desktop.history

/**
 * The record of one scan: the headline numbers (score, grade,
 * run/pass/skip, intel) plus the findings it produced.
 */
data class Snapshot(
    val scannedAt: Long,
    val platform: String,
    val score: Int,
    val grade: String,
    val checksRun: Int,
    val checksPassed: Int,
    val checksSkipped: Int,
    val intelBundleDate: String?,
    val intelStalenessDays: Int?,
    val findings: List<SnapFinding>,
)
