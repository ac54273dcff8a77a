/*
 * Carries the outcome of one fix or undo attempt: status, message, fix id, target, before and
 * after values, notes, an optional journal id and an optional verification flag.
 */
package com.seldador.desktop.remediate

/**
 * What applying a fix produced.
 */
data class FixResult(
    val status: FixStatus,
    val message: String,
    val fixId: String,
    val target: Target?,
    /** Changed values before and after the fix; empty when not reported. */
    val before: Map<String, String> = emptyMap(),
    val after: Map<String, String> = emptyMap(),
    val notes: List<String> = emptyList(),
    val journalId: String? = null,
    val verified: Boolean? = null
) {
    /** True when the fix was applied or undone. */
    val changedSomething: Boolean get() = status == FixStatus.APPLIED || status == FixStatus.UNDONE
}
