/*
 * The four answers a rule can give. NotApplicable means the machine would not say, and is never a
 * pass; DoesNotApply means it was verified there is nothing to check, with a reason the user reads;
 * Fail carries one finding or several.
 */
package com.seldador.core.rules

import com.seldador.core.model.Finding

/** What one rule concluded about one snapshot. */
sealed interface RuleOutcome {
    /** Checked, and nothing to flag. */
    data object Pass : RuleOutcome

    /** A fact the rule needs was not read, so it could not be checked. */
    data object NotApplicable : RuleOutcome

    /** Verified that there is nothing here to check; [reason] is shown to the user. */
    data class DoesNotApply(val reason: String) : RuleOutcome

    /** Something to report, one [Finding] per problem. */
    data class Fail(val findings: List<Finding>) : RuleOutcome {
        constructor(finding: Finding) : this(listOf(finding))
    }
}
