/*
 * One level (category) of the threats screen: how many of its checks found something, came back
 * clear, or could not be checked, and the worst severity found there.
 */
package com.seldador.core

import com.seldador.core.model.Category
import com.seldador.core.model.Severity

/**
 * The counts of one [category]'s rules. [found] failed, [clear] passed; [doesNotApply] and
 * [unobservable] did not run. [worst] is the most severe actionable finding, or null.
 */
data class LevelSummary(
    val category: Category,
    val total: Int,
    val found: Int,
    val clear: Int,
    val doesNotApply: Int,
    val unobservable: Int,
    val worst: Severity?,
) {
    val notCheckable: Int get() = doesNotApply + unobservable
    val answered: Int get() = found + clear
}
