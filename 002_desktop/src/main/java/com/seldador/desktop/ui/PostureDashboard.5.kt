package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldador.core.model.ScanResult
import com.seldador.desktop.PolicyFilter
import com.seldador.desktop.ScanUiState

// Funnel panel: one tile per stage of the scan, each opening the matching policy view.
@Composable
private fun ColumnScope.PostureDashboardPanel(
    c: SeldadorColors,
    r: ScanResult,
    onOpenPolicy: (PolicyFilter) -> Unit,
    unobs: Int,
    wrong: Int,
) {
    // IntrinsicSize.Min sizes the row from its tiles' own content heights, and equal weights give
    // each of the four tiles the same width.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The rules count is checks run plus checks skipped, so 40 run and 5 skipped show 45, and
        // it always equals the Checks ran tile plus those skipped.
        PipelineTile(
            Modifier.weight(1f),
            "Rules",
            (r.checksRun + r.checksSkipped).toString(),
            "shipped checks",
        ) { onOpenPolicy(PolicyFilter(PolicyFilter.View.ALL)) }
        PipelineTile(
            Modifier.weight(1f),
            "Checks ran",
            r.checksRun.toString(),
            "on this machine",
        ) { onOpenPolicy(PolicyFilter(PolicyFilter.View.RAN)) }
        // Only unobs sets the tile's number; wrong appears just in the subtitle, and both lead to
        // the same NOT_CHECKABLE view.
        PipelineTile(
            Modifier.weight(1f),
            "Not checkable",
            unobs.toString(),
            "wouldn’t answer · $wrong don’t apply here",
        ) { onOpenPolicy(PolicyFilter(PolicyFilter.View.NOT_CHECKABLE)) }
        // This counts actionable findings only, although the tile opens the FAILED view.
        PipelineTile(
            Modifier.weight(1f),
            "Findings",
            r.actionableFindings.size.toString(),
            "need attention",
        ) { onOpenPolicy(PolicyFilter(PolicyFilter.View.FAILED)) }
    }
    Text(
        "A funnel of this scan, not a fleet. “Not checkable” is carried to the " +
            "end, never folded into “clear”. Click any tile to see the rules behind it.",
        color = c.inkFaint,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun ColumnScope.PostureDashboardScoreBody(
    incomplete: Boolean,
    r: ScanResult,
    state: ScanUiState.Complete,
    c: SeldadorColors,
) {
        if (incomplete) {
            // A score built from a partial reading describes how little was
            // checked, not this computer, so none is shown.
            Notice(
                "No score this time. The scan did not finish, and a number " +
                    "built from a partial reading would describe how little " +
                    "was checked, not this computer."
            )
        } else {
            ScoreGauge(r.score, r.grade.label, state.previousScore, gradeColor(r.score))
            // Deductions are shown as 100 minus the score, so a score of 82 reads "18 deductions",
            // with the skipped count beside it as the coverage caveat.
            Text(
                "A score is 100 − ${100 - r.score} deductions, so it only means something " +
                    "next to coverage: ${r.checksSkipped} checks could not run.",
                Modifier.fillMaxWidth(),
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
}
