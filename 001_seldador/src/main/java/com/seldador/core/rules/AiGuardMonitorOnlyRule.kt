/*
 * Fails with a MEDIUM finding when any protected bot has its mode set to monitor. It lists those
 * bots and the number of messages they flagged in the last 7 days. The bots come from
 * AiSecurityRules.guarded, and the joined names and the flagged sum feed the title, the detail and
 * the evidence alike.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity

/**
 * DSK-AI-007: a bot is being watched instead of protected. In monitor mode the guard
 * records attacks but lets them reach the bot; the finding lists those bots and how many
 * messages they would have blocked in the last 7 days.
 */
class AiGuardMonitorOnlyRule(category: Category, platforms: Set<Platform>) :
    BaseRule("DSK-AI-007", category, "Every bot protected by Seldador AI Guard is blocking attacks, not just recording them", platforms) {
    override fun check(s: DeviceSnapshot): RuleOutcome = AiSecurityRules.guarded(s) { bots ->
        val watching = bots.filter { it.mode == "monitor" }
        if (watching.isEmpty()) {
            RuleOutcome.Pass
        } else {
            val names = watching.joinToString(", ") { it.name }
            // The flagged counts are summed only over monitored bots: counts of 4 and 0 give 4.
            val missed = watching.sumOf { it.flaggedLast7Days }
            val title = "A chatbot here records attacks but lets them through ($names)"
            val detail = "Seldador AI Guard protects $names, but it is set to monitor only. It notes prompt " +
                "injection, attempts to act on other people's accounts and floods, and then lets every one of " +
                "them reach the bot. " +
                "${if (missed > 0) "In the last 7 days it let through $missed message(s) it would have blocked. " else ""}" +
                "Monitor mode is the right way to start a new bot, so you can see what would be blocked; it is " +
                "not meant to stay on."
            RuleOutcome.Fail(
                Finding(
                    id, category, Severity.MEDIUM, title, detail,
                    "Switch the guard to blocking. Seldador can do it for you (Fix): it sets the bot's mode to " +
                        "\"block\" in the guard's policy, and the bot picks it up within seconds without a restart.",
                    "ai-guard-monitor",
                    evidence = mapOf("bots" to names, "wouldHaveBlocked7d" to missed.toString()),
                ),
            )
        }
    }
}
