package com.seldador.desktop

import com.seldador.core.model.Category
import com.seldador.core.model.Severity

/**
 * Policy-view filter: a mutually-exclusive results view
 * plus independent category / rule / severity narrowing.
 */
data class PolicyFilter(
    val view: View = View.ALL,
    val category: Category? = null,
    val ruleId: String? = null,
    val severity: Severity? = null,
) {
    /**
     * Exactly one view applies at a time. label holds the user-facing text, so FAILED reads as
     * "Needs attention".
     */
    enum class View(val label: String) {
        ALL("All rules"),
        RAN("Ran"),
        PASSED("Passed"),
        FAILED("Needs attention"),
        NOT_CHECKABLE("Not checkable"),
    }

    /** A rule / severity narrowing is active. */
    val isNarrowed: Boolean get() = ruleId != null || severity != null

    companion object {
        /**
         * Shared default: ALL view with no narrowing, so isNarrowed is false.
         */
        val ALL = PolicyFilter()
    }
}
