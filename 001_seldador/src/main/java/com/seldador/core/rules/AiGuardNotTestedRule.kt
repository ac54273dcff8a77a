/*
 * Grades each protected bot's stored self-test results and fails when any bot has no result or one
 * outside the catch and false-alarm limits. The bots come from AiSecurityRules.guarded. The two
 * filtered lists drive the severity, the title, one line per bot in the detail and the two
 * evidence fields.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity

/**
 * DSK-AI-013: flags bots whose guard has never been tested, and bots whose guard caught
 * less than 90% of known attacks or wrongly blocked more than 10% of ordinary messages.
 *
 * PASS: every protected bot has a test result within those limits.
 */
class AiGuardNotTestedRule(category: Category, platforms: Set<Platform>) :
    BaseRule("DSK-AI-013", category, "Every chatbot protected by Seldador AI Guard has been tested and catches known attacks", platforms) {
    override fun check(s: DeviceSnapshot): RuleOutcome = AiSecurityRules.guarded(s) { bots ->
        fun pct(v: Double?): String = if (v == null) "?" else "${Math.round(v * 100)}%"
        val never = bots.filter { it.selfTestCatchRate == null }
        val weak = bots.filter {
            // Missing rates default to values inside the limits. A bot with no catch rate is
            // therefore reported as never tested, and it also lands in weak only if its
            // false-alarm rate is above 0.1.
            val catchRate = it.selfTestCatchRate ?: 1.0
            val falseAlarm = it.selfTestFalseAlarmRate ?: 0.0
            // Both limits are strict: a catch rate of 0.9 and a false-alarm rate of 0.1 still
            // pass, while 0.89 or 0.11 fail.
            catchRate < 0.9 || falseAlarm > 0.1
        }
        if (never.isEmpty() && weak.isEmpty()) {
            RuleOutcome.Pass
        } else {
            // Untested bots are listed first, then weak ones. A bot in both lists gets two lines.
            val lines = never.map { "${it.name}: never tested" } + weak.map {
                "${it.name}: caught ${pct(it.selfTestCatchRate)} of known attacks, wrongly blocked " +
                    "${pct(it.selfTestFalseAlarmRate)} of ordinary messages"
            }
            RuleOutcome.Fail(
                Finding(
                    id, category,
                    if (weak.isNotEmpty()) Severity.MEDIUM else Severity.LOW,
                    if (weak.isNotEmpty()) "A chatbot's guard let known attacks through when tested"
                    else "A chatbot's guard has never been tested",
                    lines.joinToString("; ") +
                        ". The test fires a set of known attacks (and ordinary messages) at a " +
                        "copy of the bot's guard, never at the bot itself, and measures both: " +
                        "attacks caught and normal messages wrongly blocked.",
                    "On the computer running the bot: python -m seldador_guard.redteam <bot name>. " +
                        "It lists every attack that got through; add your own with --extra.",
                    "ai-guard-selftest",
                    evidence = mapOf(
                        "never" to never.joinToString(",") { it.name },
                        "weak" to weak.joinToString(",") { it.name },
                    ),
                ),
            )
        }
    }
}
