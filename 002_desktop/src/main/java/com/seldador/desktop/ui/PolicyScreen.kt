/*
 * Draws the policy screen from the last completed scan: the scan state and policy filter are
 * collected from AppState, and until a scan is Complete only an empty prompt is shown. Otherwise
 * the report's rules are filtered by view, category, rule id and severity, grouped into one panel
 * per category sorted by display name, and each rule is drawn with an outcome label and its
 * findings. Every chip sends a copied PolicyFilter back through onFilter to
 * AppState.setPolicyFilter, and the new value then flows back in through the collected state. No
 * filter is kept here.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.core.RuleReport
import com.seldador.core.ScanReport
import com.seldador.core.model.Category
import com.seldador.core.model.ScoredFinding
import com.seldador.desktop.AppState
import com.seldador.desktop.PolicyFilter
import com.seldador.desktop.ScanUiState
import com.seldador.desktop.Screen

/**
 * Policy — every rule the policy defines and what the last scan found for each.
 *
 * Everything here works from the [ScanReport] of the completed scan — no second scan, no live
 * query.
 */
@Composable
fun PolicyScreen(state: AppState) {
    // collectAsState subscribes to both flows, so any change to the scan or the filter recomposes
    // the whole screen with fresh values.
    val scanUi by state.scan.collectAsState()
    val filter by state.policyFilter.collectAsState()

    // Without a finished scan there is nothing to list.
    when (val s = scanUi) {
        is ScanUiState.Complete -> PolicyView(
            state = s,
            filter = filter,
            onFilter = state::setPolicyFilter,
            onBack = { state.show(Screen.SCAN) },
        )
        else -> PolicyEmpty(onBack = { state.show(Screen.SCAN) })
    }
}

/**
 * Shown for every scan state other than Complete. Its button is the same route back as the
 * dashboard button in PolicyView.
 */
@Composable
private fun PolicyEmpty(onBack: () -> Unit) {
    val c = LocalSeldadorColors.current
    ScrollableColumn(spacing = 16.dp) {
        Text("Policy", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        Notice("No scan yet. Run a scan on \"This computer\" and every rule's result appears here.")
        SecondaryButton("Go to This computer", onClick = onBack)
    }
}

@Composable
private fun PolicyView(
    state: ScanUiState.Complete,
    filter: PolicyFilter,
    onFilter: (PolicyFilter) -> Unit,
    onBack: () -> Unit,
) {
    val c = LocalSeldadorColors.current
    val report = state.report
    // Rules with no findings have no key in this map, which is why every lookup below goes through
    // orEmpty().
    val findingsByRule = report.result.findings.groupBy { it.finding.ruleId }

    // All four conditions must hold, and a null category, rule id or severity means that condition
    // is not applied. The severity test needs a finding with exactly that severity that is also
    // actionable. A severity whose isActionable is false therefore matches no rule, even one with
    // findings at that severity.
    val shown = report.rules.filter { rule ->
        rule.matches(filter.view) &&
            (filter.category == null || rule.category == filter.category) &&
            (filter.ruleId == null || rule.ruleId == filter.ruleId) &&
            (filter.severity == null ||
                findingsByRule[rule.ruleId].orEmpty().any { it.finding.severity == filter.severity && it.finding.severity.isActionable })
    }

    ScrollableColumn(padTop = 28.dp, spacing = 18.dp) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text("Policy", color = c.ink, style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Every rule Seldador checks, and what it found on this computer",
                    color = c.inkFaint,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            SecondaryButton("Back to dashboard", onClick = onBack)
        }

        // Each view chip shows how many rules that view would list.
        Panel("Show") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                PolicyFilter.View.entries.forEach { v ->
                    val count = report.rules.count { it.matches(v) }
                    // No view chip appears selected while the filter is narrowed. Picking a view
                    // drops ruleId and severity but keeps the category.
                    FilterChip(
                        label = "${v.label} · $count",
                        selected = filter.view == v && !filter.isNarrowed,
                        onClick = { onFilter(filter.copy(view = v, ruleId = null, severity = null)) },
                    )
                }
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A null category means every area. Like the view chips, the area chips clear rule
                // and severity narrowing and keep the current view.
                FilterChip(
                    label = "Every area",
                    selected = filter.category == null && !filter.isNarrowed,
                    onClick = { onFilter(filter.copy(category = null, ruleId = null, severity = null)) },
                )
                Category.entries.forEach { cat ->
                    FilterChip(
                        label = cat.displayName,
                        selected = filter.category == cat && !filter.isNarrowed,
                        onClick = { onFilter(filter.copy(category = cat, ruleId = null, severity = null)) },
                    )
                }
            }

            if (filter.isNarrowed) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A rule id takes precedence over severity. The else branch expects severity
                    // to be non-null whenever the filter is narrowed without a rule id, because of
                    // the !! below.
                    val by = when {
                        filter.ruleId != null -> "one rule you selected"
                        else -> "rules with a ${filter.severity!!.name.lowercase()} finding"
                    }
                    Text(
                        "Showing $by.",
                        color = c.inkMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Resets to PolicyFilter.ALL, which clears view, category, rule and severity
                    // together.
                    FilterChip("Show all rules", false) { onFilter(PolicyFilter.ALL) }
                }
            }
        }

        // With nothing shown, the grouping below produces no panels, so this notice is the only
        // content under the filters.
        if (shown.isEmpty()) {
            Notice("No rules match this filter.")
        }

        // Grouped by the category each rule declares; a section's title counts its rules.
        shown.groupBy { it.category }.toSortedMap(compareBy { it.displayName }).forEach { (cat, rules) ->
            Panel("${cat.displayName} · ${rules.size}") {
                // The index keeps a Hairline between entries but not above the first one in each
                // panel.
                rules.forEachIndexed { i, rule ->
                    if (i > 0) Hairline()
                    // Only the rule named by the filter's ruleId gets the tinted background. With
                    // no rule filter, nothing is highlighted.
                    RuleEntry(rule, findingsByRule[rule.ruleId].orEmpty(), highlighted = rule.ruleId == filter.ruleId)
                }
            }
        }
    }
}

/** Whether [view] counts this rule. Kept exhaustive so a new View cannot compile without an answer. */
private fun RuleReport.matches(view: PolicyFilter.View): Boolean = when (view) {
    PolicyFilter.View.ALL -> true
    // RAN and NOT_CHECKABLE split ALL on NOT_APPLICABLE alone. Every rule counts in exactly one of
    // the two, so their chip counts add up to the ALL count.
    PolicyFilter.View.RAN -> outcome != RuleReport.Outcome.NOT_APPLICABLE
    PolicyFilter.View.PASSED -> outcome == RuleReport.Outcome.PASSED
    PolicyFilter.View.FAILED -> outcome == RuleReport.Outcome.FAILED
    PolicyFilter.View.NOT_CHECKABLE -> outcome == RuleReport.Outcome.NOT_APPLICABLE
}

/** One rule: its description and id, then its outcome and findings. */
@Composable
private fun RuleEntry(
    rule: RuleReport,
    findings: List<ScoredFinding>,
    highlighted: Boolean,
) {
    val c = LocalSeldadorColors.current

    // Non-actionable findings add "worth knowing" only to a passed rule; a failed rule still
    // reads as needing attention.
    val hasAdvisory = findings.any { !it.finding.severity.isActionable }
    // The first matching branch wins. A PASSED rule with one non-actionable finding reads "PASSED
    // · WORTH KNOWING", while a FAILED rule with the same finding still reads "NEEDS ATTENTION".
    // The last two branches cover every other outcome, split on doesNotApply.
    val (tone, label) = when {
        rule.outcome == RuleReport.Outcome.PASSED && hasAdvisory -> c.pass to "PASSED · WORTH KNOWING"
        rule.outcome == RuleReport.Outcome.PASSED -> c.pass to "PASSED"
        rule.outcome == RuleReport.Outcome.FAILED -> c.high to "NEEDS ATTENTION"
        rule.doesNotApply -> c.inkFaint to "NOT APPLICABLE · written for a phone"
        else -> c.inkFaint to "NOT CHECKABLE · this computer wouldn't answer"
    }

    // The surface stays transparent unless highlighted, so only the rule picked through the filter
    // stands out against its panel.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SeldadorTokens.Radius.md),
        color = if (highlighted) c.kelpTint else Color.Transparent,
    ) {
        Column(
            Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The weight gives the description all the width the label doesn't use, so a long
                // description wraps and the outcome label stays at the right edge.
                Text(
                    rule.description,
                    color = c.ink,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                Text(label, color = tone, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
            // The rule id is printed in monospace beneath the description, so it can be read and
            // compared character by character.
            Text(rule.ruleId, color = c.inkFaint, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
            // Every finding gets a card, advisory and actionable alike. The severity filter
            // affects only which rules are listed, not which of a rule's findings are drawn.
            findings.forEach { FindingCard(it) }
        }
    }
}

/** A selectable filter chip with a hover highlight. */
@Composable
private fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalSeldadorColors.current
    val shape = RoundedCornerShape(SeldadorTokens.Radius.sm)
    // The interaction source is handed to hoverable below, and the hovered flag it reports feeds
    // the background choice.
    val (interaction, hovered) = rememberHoverState()
    // Selection wins over hover, so a selected chip keeps its tint under the pointer.
    val bg = when {
        selected -> c.kelpTint
        hovered -> c.surfaceSunk
        else -> c.surface
    }
    // The border also tracks selection: kelp when selected, the sunk surface colour otherwise.
    Surface(
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, if (selected) c.kelp else c.surfaceSunk),
        modifier = Modifier.hoverable(interaction).interactive(shape, onClick = onClick),
    ) {
        // The label is kept out of any enclosing text selection, so pressing or dragging on it
        // acts on the chip instead of selecting its text.
        DisableSelection {
            Text(
                label,
                color = if (selected) c.ink else c.inkMuted,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            )
        }
    }
}
