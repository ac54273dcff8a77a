/*
 * One rule's line in a scan report: which rule, how it came out, whether it was written for this
 * kind of device, and the reason when it verified there was nothing to check.
 */
package com.seldador.core

import com.seldador.core.model.Category

/**
 * How one rule came out on one scan. [inScope] is whether the rule was written for the
 * snapshot's platform; [notApplicableReason] is set only when the rule said it does not apply.
 */
data class RuleReport(
    val ruleId: String,
    val description: String,
    val outcome: Outcome,
    val inScope: Boolean,
    val category: Category,
    val notApplicableReason: String? = null,
) {
    /** PASSED and FAILED are the rules that ran; NOT_APPLICABLE is every rule that did not. */
    enum class Outcome { PASSED, FAILED, NOT_APPLICABLE }

    /**
     * Not run because it does not apply: written for another kind of device, or verified that
     * there is nothing to check. Any other NOT_APPLICABLE is a check the machine would not answer.
     */
    val doesNotApply: Boolean
        get() = outcome == Outcome.NOT_APPLICABLE && (!inScope || notApplicableReason != null)
}
