/*
 * The catalogue the scanner runs: every built-in rule, in a fixed order.
 */
package com.seldador.core

import com.seldador.core.rules.AccessRules
import com.seldador.core.rules.AiSecurityRules
import com.seldador.core.rules.BaselineRules
import com.seldador.core.rules.NetworkRules
import com.seldador.core.rules.ProtectionRules
import com.seldador.core.rules.Rule
import com.seldador.core.rules.SoftwareRules
import com.seldador.core.rules.StartupRules

/** Every rule a scan runs, Baseline first, then the AI rules, then the rest by theme. */
object DefaultRules {
    val ALL: List<Rule> = BaselineRules.ALL + AiSecurityRules.ALL +
        NetworkRules.ALL + AccessRules.ALL + ProtectionRules.ALL + StartupRules.ALL + SoftwareRules.ALL
}
