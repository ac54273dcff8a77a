/*
 * Turns the log-chain break line reported for each protected bot into a single HIGH finding, or a
 * pass when no bot reports a break. The bots come from AiSecurityRules.guarded; the rule reads
 * only logBrokenAtLine from each and puts the worst line into the detail text and the evidence.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity

/**
 * DSK-AI-008: every line of the guard's security log carries a fingerprint of the one
 * before; an edited, inserted or removed line breaks the chain from there on. The highest
 * broken line reported by any bot is taken; 0 means the chain is intact.
 *
 * A broken chain can also come from someone deleting old lines by hand, so the finding
 * says "worth a look", not "definitely tampered".
 */
class AiGuardLogTamperedRule(category: Category, platforms: Set<Platform>) :
    BaseRule("DSK-AI-008", category, "The AI Guard security log has not been edited since it was written", platforms) {
    override fun check(s: DeviceSnapshot): RuleOutcome = AiSecurityRules.guarded(s) { bots ->
        val at = bots.maxOf { it.logBrokenAtLine }
        // Any value other than 0 fails, so the break line is the only signal this rule uses.
        if (at == 0) {
            RuleOutcome.Pass
        } else {
            // The detail uses the break line so the reader sees the first line that no longer
            // matches. The file path in the advice is fixed text and is not read from the
            // snapshot.
            RuleOutcome.Fail(
                Finding(
                    id, category, Severity.HIGH,
                    "The chatbot security log was changed after it was written",
                    "Seldador AI Guard keeps one security log for the bots it protects, and every line in it " +
                        "carries a fingerprint of the line before. From line $at on, the fingerprints no longer " +
                        "match: lines were edited, inserted or removed after the guard wrote them. A program or " +
                        "person tidying up after an attack does exactly this. So can someone deleting old lines " +
                        "by hand, which is why this is worth a look rather than a conclusion.",
                    "Check who has access to this account's AppData folder and whether anyone cleaned the log " +
                        "on purpose. Keep a copy of the file (%APPDATA%\\Seldador\\ai-guard\\events.jsonl) before " +
                        "changing anything. If the edit is explained, rename the file: the guard starts a fresh, intact log.",
                    "ai-guard-log",
                    evidence = mapOf("brokenAtLine" to at.toString()),
                ),
            )
        }
    }
}
