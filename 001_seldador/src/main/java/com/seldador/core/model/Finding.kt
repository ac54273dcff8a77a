package com.seldador.core.model

/**
 * One problem a rule found. [subjectId] tells apart findings of one rule ("" when there is only
 * one); [evidence] holds the facts behind it.
 */
data class Finding(
    val ruleId: String,
    val category: Category,
    val severity: Severity,
    val title: String,
    val detail: String,
    val remediation: String,
    val subjectId: String = "",
    val evidence: Map<String, String> = emptyMap()
) {
    /** The rule id, with "#subject" when there is a subject. */
    val key: String get() = if (subjectId.isEmpty()) ruleId else "$ruleId#$subjectId"
}
