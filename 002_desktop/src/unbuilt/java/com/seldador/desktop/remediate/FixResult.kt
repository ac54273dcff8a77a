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
) {
    /**
     * An undo counts as a change too. Any other status reads as no change, whatever before and
     * after contain.
     */
    val changedSomething: Boolean
        get() = status == FixStatus.APPLIED || status == FixStatus.UNDONE
}
