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
    /** For rules that name the subject [location] and the evidence [extras]. */
    constructor(
        ruleId: String,
        category: Category,
        severity: Severity,
        title: String,
        detail: String,
        remediation: String,
        extras: Map<String, String>,
        location: String? = null
    ) : this(ruleId, category, severity, title, detail, remediation, location ?: "", extras)

    /** For rules that name the title [headline] and the detail [explanation]. */
    constructor(
        ruleId: String,
        category: Category,
        severity: Severity,
        headline: CharSequence,
        explanation: CharSequence,
        remediation: String,
        subject: String = "",
        evidence: Map<String, String> = emptyMap()
    ) : this(ruleId, category, severity, headline.toString(), explanation.toString(), remediation, subject, evidence)

    /** The rule id, with "#subject" when there is a subject. */
    val key: String get() = if (subjectId.isEmpty()) ruleId else "$ruleId#$subjectId"
}
