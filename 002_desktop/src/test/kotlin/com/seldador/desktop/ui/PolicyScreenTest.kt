/*
 * Drives the Policy screen through the whole app composable in a headless Compose UI test. Each
 * test builds a fresh AppState seeded with the same finished scan and sets the Policy filter
 * before composing. It then looks up text nodes and clicks chips or buttons. The second test
 * checks AppState's screen and assistant prompt after the click, so navigation is observed through
 * state rather than through what is drawn.
 */
package com.seldador.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.seldador.core.RuleReport
import com.seldador.core.ScanReport
import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Grade
import com.seldador.core.model.Platform
import com.seldador.core.model.ScanResult
import com.seldador.core.model.ScoredFinding
import com.seldador.core.model.Severity
import com.seldador.desktop.AppState
import com.seldador.desktop.PolicyFilter
import com.seldador.desktop.ScanUiState
import com.seldador.desktop.Screen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The Policy screen as the window shows it: a drill-down's filter, its chips, and a finding's fix bar. */
@OptIn(ExperimentalTestApi::class)
class PolicyScreenTest {

    /**
     * These rule titles are also the text the tests look for on screen, so they must match the
     * RuleReport titles exactly. The failed one belongs to UI-TEST-001 and the passed one to
     * UI-TEST-002.
     */
    private val failed = "Name lookups go to a trusted resolver"
    private val passed = "Updates install on their own"

    /** A finished scan with one failed rule (a MEDIUM finding no fix matches) and one passed rule. */
    private fun state() = AppState(CoroutineScope(Dispatchers.Unconfined)).apply {
        // The finding's rule id matches the failed RuleReport, which ties the finding to that row
        // and to the ruleId filter used in the second test.
        val finding = Finding("UI-TEST-001", Category.NETWORK, Severity.MEDIUM, "Lookups go elsewhere", "detail", "advice")
        val result = ScanResult(
            91, Grade.STRONG, listOf(ScoredFinding(finding, 9, 9)), emptyList(),
            2, 1, 0, Platform.DESKTOP, null, null, 0L,
        )
        val rules = listOf(
            RuleReport("UI-TEST-001", failed, RuleReport.Outcome.FAILED, true, Category.NETWORK),
            RuleReport("UI-TEST-002", passed, RuleReport.Outcome.PASSED, true, Category.SYSTEM_UPDATES),
        )
        // The scan outcome is seeded directly as Complete instead of coming from a scan run inside
        // the test.
        seedPreview(ScanUiState.Complete(ScanReport(result, rules), null, null, true, false))
    }

    @Test
    fun `a severity drill-down lists only its rules and the chips widen and narrow it`() = runComposeUiTest {
        val state = state()
        // The filter is opened before setContent, so the first composition already shows the
        // drill-down. FAILED plus MEDIUM keeps only rules that have a medium finding.
        state.openPolicy(PolicyFilter(view = PolicyFilter.View.FAILED, severity = Severity.MEDIUM))
        setContent { SeldadorTheme(darkTheme = false) { SeldadorApp(state) } }

        onNodeWithText("Showing rules with a medium finding.").assertExists()
        onNodeWithText(failed).assertExists()
        onNodeWithText(passed).assertDoesNotExist()

        // Widening drops the view restriction, so the passed rule, hidden until now, appears.
        onNodeWithText("Show all rules").performClick()
        onNodeWithText(passed).assertExists()

        // The chip label carries the count of failed rules, here 1. The text to click changes if
        // the seeded scan gains or loses a failed rule.
        onNodeWithText("Needs attention · 1").performClick()
        onNodeWithText(failed).assertExists()
        onNodeWithText(passed).assertDoesNotExist()
    }

    @Test
    fun `a finding with no fix offers the assistant, which opens with the finding`() = runComposeUiTest {
        val state = state()
        // Filtering by rule id focuses the one finding, and its fix bar holds the button clicked
        // below.
        state.openPolicy(PolicyFilter(ruleId = "UI-TEST-001"))
        setContent { SeldadorTheme(darkTheme = false) { SeldadorApp(state) } }

        onNodeWithText("Get help from an AI assistant").performClick()
        assertEquals(Screen.ASSISTANT, state.screen.value)
        // orEmpty turns a null prompt into an empty string, so a missing prompt fails the check
        // instead of throwing.
        assertTrue("[UI-TEST-001]" in state.assistantPrompt.value.orEmpty())
    }
}
