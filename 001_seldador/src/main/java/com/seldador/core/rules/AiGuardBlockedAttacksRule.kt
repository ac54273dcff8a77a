/*
 * Reports, as an informational finding, how many messages the guard blocked across protected bots
 * in the last 7 days, and passes when none were blocked. The check runs inside
 * AiSecurityRules.guarded, which hands it the list of bots; the rule only filters, sums and
 * formats that list into one Finding.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity

/**
 * DSK-AI-009: PASS once nothing was stopped, FAIL as an informational note that attacks
 * WERE stopped. Always INFO: the defence working is not a problem.
 */
class AiGuardBlockedAttacksRule(category: Category, platforms: Set<Platform>) :
    BaseRule("DSK-AI-009", category, "No chatbot protected by Seldador AI Guard was attacked in the last 7 days", platforms) {
    override fun check(s: DeviceSnapshot): RuleOutcome = AiSecurityRules.guarded(s) { bots ->
        val hit = bots.filter { it.blockedLast7Days > 0 }
        if (hit.isEmpty()) {
            RuleOutcome.Pass
        } else {
            // The total and the per-bot text come from the same filtered list: bots A with 3 and B
            // with 2 give total 5 and per "A: 3, B: 2", and both go into the title, the detail and
            // the evidence.
            val total = hit.sumOf { it.blockedLast7Days }
            val per = hit.joinToString(", ") { "${it.name}: ${it.blockedLast7Days}" }
            RuleOutcome.Fail(
                Finding(
                    id, category, Severity.INFO,
                    "Seldador AI Guard stopped $total attack(s) on your chatbots this week",
                    "Messages that tried to override a bot's instructions, act on someone else's account, " +
                        "pull out its hidden prompt or flood it were blocked before the AI saw them ($per). " +
                        "Nothing is needed from you; this is here so you know your bots are being tried. " +
                        "The log never contains the messages themselves.",
                    "None required. If one sender keeps trying, the guard already locks them out for 15 minutes after three attempts.",
                    "ai-guard-blocked",
                    evidence = mapOf("blocked7d" to total.toString(), "perBot" to per),
                ),
            )
        }
    }
}
