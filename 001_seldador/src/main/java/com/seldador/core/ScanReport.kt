/*
 * A finished scan: the scored result and every rule's report, with the rules that did not run
 * split into those that do not apply and those the machine would not answer.
 */
package com.seldador.core

import com.seldador.core.model.ScanResult

/** The [result] of one scan and the report of every rule in the catalogue. */
data class ScanReport(val result: ScanResult, val rules: List<RuleReport>) {
    /** Rules for this device whose facts could not be read. They are not passes. */
    val skippedUnobservable: List<RuleReport> =
        rules.filter { it.outcome == RuleReport.Outcome.NOT_APPLICABLE && !it.doesNotApply }

    /** Rules written for another kind of device, or that verified there is nothing to check. */
    val skippedDoesNotApply: List<RuleReport> = rules.filter { it.doesNotApply }
}
