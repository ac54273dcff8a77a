package com.seldador.core.rules

import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A Windows snapshot with nothing read but what [f] sets. */
internal fun win(f: DesktopFacts.() -> DesktopFacts = { this }): DeviceSnapshot =
    DeviceSnapshot(desktop = DesktopFacts(os = DesktopOs.WINDOWS).f())

/**
 * One rule's answers: [missing] lacks the fact (not checkable), [clean] has it with nothing to
 * flag (a pass, or [cleanReason] as DoesNotApply), and [failing] gives findings whose subjects
 * are the keys of [expect], each with at least the evidence in its value.
 */
internal class RuleCase(
    val rule: Rule,
    val missing: DeviceSnapshot,
    val clean: DeviceSnapshot,
    val failing: DeviceSnapshot,
    val expect: Map<String, Map<String, String>>,
    val cleanReason: String? = null,
) {
    fun verify() {
        val id = rule.id
        assertEquals(RuleOutcome.NotApplicable, rule.check(missing), "$id with the fact missing")
        assertEquals(
            cleanReason?.let { RuleOutcome.DoesNotApply(it) } ?: RuleOutcome.Pass,
            rule.check(clean),
            "$id with nothing to flag",
        )
        val findings = assertIs<RuleOutcome.Fail>(rule.check(failing), id).findings
        assertEquals(expect.keys.toList(), findings.map { it.subjectId }, "$id subjects")
        findings.forEach { f ->
            assertEquals(id, f.ruleId)
            val want = expect.getValue(f.subjectId)
            assertTrue(f.evidence.entries.containsAll(want.entries), "$id evidence ${f.evidence} lacks $want")
        }
    }
}
