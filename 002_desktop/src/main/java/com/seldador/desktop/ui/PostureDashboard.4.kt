package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldador.core.model.ScanResult
import com.seldador.desktop.PolicyFilter
import com.seldador.desktop.ScanUiState

// Builds the scrollable body of the security posture screen: the header, the notices, the scan
// pipeline, the score and deduction panels, what was checked, recent fixes and the needs-attention list.
@Composable
private fun ColumnScope.scrollableContent(
    incomplete: Boolean,
    state: ScanUiState.Complete,
    onScan: () -> Unit,
    c: SeldadorColors,
    r: ScanResult,
    onOpenPolicy: (PolicyFilter) -> Unit,
    unobs: Int,
    wrong: Int,
) {
        // ── Header ───────────────────────────────────────────────
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Security posture", color = c.ink, style = MaterialTheme.typography.headlineMedium)
                Text("This computer · offline scan · nothing left this machine",
                    color = c.inkFaint, style = MaterialTheme.typography.labelMedium)
            }
            PrimaryButton("Scan again", onClick = onScan)
        }

        // ── Notices ──────────────────────────────────────────────
        if (incomplete) Notice("This scan is incomplete. " + state.collectionCaveats.joinToString(" "))
        // Collection notes appear whether or not the scan is incomplete, one Notice per note, and
        // an empty list adds nothing. The caveats above are instead joined with spaces into one
        // notice, shown only when incomplete is true.
        for (note in state.collectionNotes) Notice(note)

        // ── Scan pipeline ────────────────────────────────────────
        Panel("Scan pipeline") { pipelineContent(c, r, onOpenPolicy, unobs, wrong, this) }

        // ── Score + Deductions by area — equal-height. ──
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "Score" opens the policy view with every check shown.
            // `remember` keeps the click lambda stable across recompositions.
            Panel("Score", Modifier.weight(1f).fillMaxHeight(),
                onClick = remember(onOpenPolicy) { { onOpenPolicy(PolicyFilter.ALL) } }) {
                // This gets the same incomplete flag that decides the notice above, so both read
                // one source.
                scoreContent(incomplete, r, state, c, this)
            }
            // Weight 1f and fillMaxHeight, inside a row sized with IntrinsicSize.Min, give this
            // panel the same width and height as Score. Unlike Score, the panel itself has no
            // click handler.
            Panel("Deductions by area", Modifier.weight(1f).fillMaxHeight()) {
                // onOpenPolicy is handed to the content here rather than to the panel.
                deductionsContent(r, onOpenPolicy, this)
            }
        }

        // ── What was checked ─────────────────────────────────────
        Panel("What was checked") { checkedContent(state, onOpenPolicy, this) }

        // ── Recent fixes ─────────────────────────────────────────
        RecentFixes()

        // ── Needs attention ──────────────────────────────────────
        Panel("Needs attention") { attentionContent(r, onOpenPolicy, this) }

}
