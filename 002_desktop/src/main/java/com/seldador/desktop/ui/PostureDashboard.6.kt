package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.core.ScanReport
import com.seldador.core.model.ScanResult
import com.seldador.desktop.PolicyFilter

@Composable
private fun ColumnScope.DeductionSection(result: ScanResult, onOpenPolicy: (PolicyFilter) -> Unit) {
    // A tapped category opens the policy list limited to that category's failed checks.
    DeductionBars(result) { cat -> onOpenPolicy(PolicyFilter(PolicyFilter.View.FAILED, cat)) }
}

@Composable
private fun ColumnScope.WhatWasCheckedSection(
    report: ScanReport,
    onOpenPolicy: (PolicyFilter) -> Unit,
) {
    // Unlike the deduction bars, this opens every check in the category, not only failures.
    WhatWasChecked(report) { cat -> onOpenPolicy(PolicyFilter(PolicyFilter.View.ALL, cat)) }
}

@Composable
private fun ColumnScope.FindingsSection(result: ScanResult, onOpenPolicy: (PolicyFilter) -> Unit) {
    // Ranks by weight times boost, so weight 3 with boost 2 (6) comes before weight 5 with boost 1
    // (5); the sort is stable, so equal products keep their incoming order.
    val actionable = result.actionableFindings.sortedByDescending { it.severity.weight * it.priorityBoost }
    if (actionable.isEmpty()) {
        // With nothing actionable, only this notice is shown and no cards are drawn.
        Notice("Nothing to fix among the ${result.checksRun} checks that ran. That is not the same as safe.")
        return
    }
    for (sf in actionable) {
        // Each card opens the policy list filtered to its own rule.
        FindingCard(sf) { onOpenPolicy(PolicyFilter(ruleId = sf.finding.ruleId)) }
    }
}

/**
 * The Panel frame: an upper-cased title above the content. When [onClick] is set, the content
 * is wrapped in [DisableSelection].
 */
@Composable
private fun Panel(
    title: String,
    c: SeldadorColors,
    onClick: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            title.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = c.inkFaint,
            fontWeight = FontWeight.Bold,
        )
        if (onClick != null) {
            DisableSelection { content() }
        } else {
            content()
        }
    }
}
