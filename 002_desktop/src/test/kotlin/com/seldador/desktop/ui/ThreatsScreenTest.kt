/*
 * Checks the Threats screen after a scan that carries a collection caveat. Its per-category bars
 * must describe only how many checks each category has, with no found counts. The report comes
 * from running the real scanner on SAMPLE, and the expected total is counted from that same
 * report, so the test follows whatever rules the scanner holds.
 */
package com.seldador.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.runComposeUiTest
import com.seldador.core.SAMPLE
import com.seldador.core.SeldadorScanner
import com.seldador.core.model.Category
import com.seldador.desktop.AppState
import com.seldador.desktop.ScanUiState
import com.seldador.desktop.Screen
import kotlin.test.Test
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The Threats screen as the window shows it after a scan that did not finish. */
@OptIn(ExperimentalTestApi::class)
class ThreatsScreenTest {

    @Test
    fun `an unfinished scan's level bars tell only how many checks a level has`() = runComposeUiTest {
        val report = SeldadorScanner().scan(SAMPLE)
        val state = AppState(CoroutineScope(Dispatchers.Unconfined)).apply {
            // A non-empty collectionCaveats list is what marks this completed scan as unfinished.
            // The caveat text itself is never checked.
            seedPreview(ScanUiState.Complete(report, null, null, true, false, collectionCaveats = listOf("cut short")))
            show(Screen.THREATS)
        }
        setContent { SeldadorTheme(darkTheme = false) { SeldadorApp(state) } }
        // Scrolling the scrollable list to index 2 brings the network bar into view, so its node
        // exists for the lookup below.
        onNode(hasScrollToIndexAction()).performScrollToIndex(2)

        val network = Category.NETWORK.displayName
        // The expected number is counted from the report's own rules in this category; four
        // network rules, for example, would require the description "<name>: 4 checks".
        val total = report.rules.count { it.category == Category.NETWORK }
        onNodeWithContentDescription("$network: $total checks").assertExists()
        // No node anywhere may carry a found count in its description, so a bar that reports
        // findings for an unfinished scan fails here.
        onAllNodes(hasContentDescription(" found, ", substring = true)).assertCountEquals(0)
    }
}
