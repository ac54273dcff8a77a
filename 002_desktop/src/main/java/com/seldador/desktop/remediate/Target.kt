package com.seldador.desktop.remediate

import com.seldador.core.model.Finding

/**
 * What a fix acts on, taken from a finding.
 */
data class Target(
    val ruleId: String,
    val subject: String,
    val evidence: Map<String, String>,
    val title: String,
) {
    /** The rule id, followed by `#` and the subject when there is one. */
    val key: String get() = if (subject.isEmpty()) ruleId else "$ruleId#$subject"

    companion object {
        /**
         * subjectId becomes subject. An empty one makes key the bare rule id, "R1" rather than
         * "R1#".
         */
        fun of(f: Finding) = Target(f.ruleId, f.subjectId, f.evidence, f.title)
    }
}
