/*
 * The contract every check implements: an id, the category it counts under, a one-line
 * description, the platforms it was written for, and a check that turns a DeviceSnapshot into a
 * RuleOutcome. The scanner runs a rule only on a snapshot of one of its platforms.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Platform

/** One check Seldador runs against a [DeviceSnapshot]. */
interface Rule {
    val id: String
    val category: Category

    /** What a pass means, in one line; shown next to the id. */
    val description: String

    /** The kinds of device this check was written for. */
    val platforms: Set<Platform>

    /** Reads the snapshot and answers; a fact the machine would not give is [RuleOutcome.NotApplicable]. */
    fun check(s: DeviceSnapshot): RuleOutcome
}
