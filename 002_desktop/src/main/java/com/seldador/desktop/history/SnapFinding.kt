package com.seldador.desktop.history

/**
 * One finding as the history stack remembers it: the compact fields a
 * snapshot keeps for comparing, totalling and showing findings.
 *
 * [severity] is kept as a plain string rather than an enum.
 */
data class SnapFinding(
    val ruleId: String,
    val subjectId: String,
    val severity: String,
    val category: String,
    /** The plain-language headline of the finding. */
    val title: String,
    val deduction: Int,
) {
    /**
     * The identity findings are matched on: [ruleId] paired with
     * [subjectId], or [ruleId] alone when there is no subject.
     */
    val key: String get() = if (subjectId.isEmpty()) ruleId else "$ruleId#$subjectId"
}
