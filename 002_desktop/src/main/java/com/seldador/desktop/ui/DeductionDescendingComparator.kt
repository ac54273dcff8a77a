package com.seldador.desktop.ui

import com.seldador.core.model.ScoredFinding

/** Orders findings by deduction, largest first. */
private class DeductionDescendingComparator : Comparator<ScoredFinding> {
    /**
     * Arguments are swapped, b before a, so larger deductions sort first.
     */
    override fun compare(a: ScoredFinding, b: ScoredFinding): Int =
        compareValues(b.deduction, a.deduction)
}
