/*
 * Renders the security posture dashboard for a finished scan as Compose desktop UI.
 * PostureDashboard takes a ScanUiState.Complete, counts the skipped rules, checks whether
 * collection caveats make the scan incomplete, and passes these to scrollableContent, which stacks
 * the sections from top to bottom. Panel and PanelFrame give each section a titled, rounded
 * surface that can be made clickable with a hover border. The pipeline tiles, the score panel, the
 * deduction rows, the category tiles and the finding cards all report clicks through the one
 * onOpenPolicy callback, passing a PolicyFilter built from a view, a category or a rule id. Each
 * hoverable element gets its own interaction source and hovered flag from rememberHoverState.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldador.desktop.PolicyFilter
import com.seldador.desktop.ScanUiState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.seldador.core.RuleReport
import com.seldador.core.ScanReport
import com.seldador.core.model.Category
import com.seldador.core.model.CategoryScore
import com.seldador.core.model.ScanResult

@Composable
fun PostureDashboard(
    state: ScanUiState.Complete,
    onScan: () -> Unit,
    onOpenPolicy: (PolicyFilter) -> Unit,
) {
    // The palette comes from the LocalSeldadorColors composition local, so the whole dashboard
    // recolours with whatever the surrounding theme provides.
    val c = LocalSeldadorColors.current
    val r = state.report.result
    // Only the sizes of the two skipped lists are needed; they feed the "Not checkable" pipeline
    // tile.
    val doesNotApply = state.report.skippedDoesNotApply.size
    val unobs = state.report.skippedUnobservable.size
    // Any collection caveat marks the scan incomplete. That adds a notice at the top and replaces
    // the score gauge with an explanation.
    val incomplete = state.collectionCaveats.isNotEmpty()

    // The horizontal and vertical padding values are passed to ScrollableColumn, and the whole
    // body goes in its ColumnScope content.
    ScrollableColumn(hPad = 28.dp, vPad = 18.dp) {
        scrollableContent(incomplete, state, onScan, c, r, onOpenPolicy, unobs, doesNotApply)
    }
}

@Composable
fun Panel(
    title: String,
    modifier: Modifier = Modifier,
    // Optional click target covering the whole panel.
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalSeldadorColors.current
    val shape = RoundedCornerShape(SeldadorTokens.Radius.lg)
    // The border turns kelp on hover only when the panel is clickable.
    val (panelSrc, panelHovered) = rememberHoverState()
    // The clickable modifiers are added only when onClick is non-null, so a plain panel has no
    // hover source, no click handling and no hover border change.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.hoverable(panelSrc).interactive(shape, onClick = onClick)
                else Modifier
            ),
        shape = shape,
        color = c.surface,
        border = BorderStroke(1.dp, if (onClick != null && panelHovered) c.kelp else c.surfaceSunk),
    ) {
        // The click handler is passed down as well, because PanelFrame uses it to decide whether
        // the content should be excluded from text selection.
        PanelFrame(title, c, onClick, content)
    }
}

@Composable
private fun PipelineTile(
    modifier: Modifier,
    label: String,
    value: String,
    sub: String,
    onClick: () -> Unit,
) {
    val c = LocalSeldadorColors.current
    val shape = RoundedCornerShape(SeldadorTokens.Radius.md)
    val (tileSrc, tileHovered) = rememberHoverState()
    // fillMaxHeight works together with the IntrinsicSize.Min height of the parent Row in
    // PipelineSection. Every tile stretches to the height of the tallest one, so a subtitle that
    // wraps does not make the tiles uneven.
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .hoverable(tileSrc)
            .interactive(shape, onClick = onClick),
        shape = shape,
        // Hovering tints the tile kelp; at rest it sits on the sunken surface.
        color = if (tileHovered) c.kelpTint else c.surfaceSunk,
        content = {
            PipelineTileBody(c, label, value, sub)
        }
    )
}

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
    doesNotApply: Int,
) {
        // ── Header ───────────────────────────────────────────────
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The title and its subtitle stack on the left, while SpaceBetween pushes the scan
            // button to the far right.
            Column {
                Text("Security posture", color = c.ink, style = MaterialTheme.typography.headlineMedium)
                Text("This computer · offline scan · nothing left this machine",
                    color = c.inkFaint, style = MaterialTheme.typography.labelMedium)
            }
            // This is the only control that calls onScan rather than onOpenPolicy.
            PrimaryButton("Scan again", onClick = onScan)
        }

        // ── Notices ──────────────────────────────────────────────
        if (incomplete) Notice("This scan is incomplete. " + state.collectionCaveats.joinToString(" "))
        // Each collection note gets its own Notice, and the notes appear whether or not the scan
        // is incomplete. The caveats, by contrast, are joined with spaces into one notice: caveats
        // "A." and "B." give "This scan is incomplete. A. B.".
        for (note in state.collectionNotes) Notice(note)

        // ── Scan pipeline ────────────────────────────────────────
        Panel("Scan pipeline") { PipelineSection(c, r, onOpenPolicy, unobs, doesNotApply) }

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
                // The panel wrapping this section stays clickable even when the scan is incomplete
                // and the notice appears in place of the gauge.
                ScoreSection(incomplete, r, state, c)
            }
            // This panel has no onClick; only its individual category rows are clickable.
            Panel("Deductions by area", Modifier.weight(1f).fillMaxHeight()) {
                DeductionSection(r, onOpenPolicy)
            }
        }

        // ── What was checked ─────────────────────────────────────
        Panel("What was checked") { WhatWasCheckedSection(state.report, onOpenPolicy) }

        // ── Recent fixes ─────────────────────────────────────────
        RecentFixes()

        // ── Needs attention ──────────────────────────────────────
        Panel("Needs attention") { FindingsSection(r, onOpenPolicy) }

}

// Funnel panel: one tile per stage of the scan, each opening the matching policy view.
@Composable
private fun ColumnScope.PipelineSection(
    c: SeldadorColors,
    r: ScanResult,
    onOpenPolicy: (PolicyFilter) -> Unit,
    unobs: Int,
    doesNotApply: Int,
) {
    // Each of the four tiles has weight 1f, so they share the width equally, and IntrinsicSize.Min
    // lets them fill one common height.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The "Rules" total adds the checks that ran to those that were skipped: 40 run and 8
        // skipped show 48.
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
        // Only unobs sets the tile's number; doesNotApply appears just in the subtitle, and both
        // lead to the same NOT_CHECKABLE view.
        PipelineTile(
            Modifier.weight(1f),
            "Not checkable",
            unobs.toString(),
            "wouldn’t answer · $doesNotApply don’t apply here",
        ) { onOpenPolicy(PolicyFilter(PolicyFilter.View.NOT_CHECKABLE)) }
        // The count is the size of the actionable findings list that FindingsSection renders
        // below, so the tile and the list agree.
        PipelineTile(
            Modifier.weight(1f),
            "Findings",
            r.actionableFindings.size.toString(),
            "need attention",
        ) { onOpenPolicy(PolicyFilter(PolicyFilter.View.FAILED)) }
    }
    // The caption lies outside the tile Row but inside the panel's column, so the panel's spacing
    // separates it from the tiles.
    Text(
        "A funnel of this scan, not a fleet. “Not checkable” is carried to the " +
            "end, never folded into “clear”. Click any tile to see the rules behind it.",
        color = c.inkFaint,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun ColumnScope.ScoreSection(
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
            // The gauge gets the previous score from the UI state for comparison, and its colour
            // comes from gradeColor applied to the current score.
            ScoreGauge(r.score, r.grade.label, state.previousScore, gradeColor(r.score))
            // The caption reconstructs the deductions from the score. A score of 82 reads "100 −
            // 18 deductions", followed by the number of skipped checks.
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

@Composable
private fun ColumnScope.DeductionSection(result: ScanResult, onOpenPolicy: (PolicyFilter) -> Unit) {
    // Clicking a bar opens the FAILED view narrowed to that bar's category.
    DeductionBars(result) { cat -> onOpenPolicy(PolicyFilter(PolicyFilter.View.FAILED, cat)) }
}

@Composable
private fun ColumnScope.WhatWasCheckedSection(
    report: ScanReport,
    onOpenPolicy: (PolicyFilter) -> Unit,
) {
    // A category tile opens the ALL view for its category, so rules that passed or were skipped
    // are listed too, not just the failures.
    WhatWasChecked(report) { cat -> onOpenPolicy(PolicyFilter(PolicyFilter.View.ALL, cat)) }
}

@Composable
private fun ColumnScope.FindingsSection(result: ScanResult, onOpenPolicy: (PolicyFilter) -> Unit) {
    // Findings are ranked by severity weight multiplied by priority boost, highest first. A weight
    // of 3 with a boost of 2 (product 6) sorts above a weight of 5 with a boost of 1 (product 5).
    // Equal products keep their original order, because the sort is stable.
    val actionable = result.actionableFindings.sortedByDescending { it.severity.weight * it.priorityBoost }
    // With nothing actionable, a single notice showing checksRun replaces the card list, and the
    // early return skips the loop.
    if (actionable.isEmpty()) {
        Notice("Nothing to fix among the ${result.checksRun} checks that ran. That is not the same as safe.")
        return
    }
    for (sf in actionable) {
        // Each card opens the policy view filtered to the rule id of the finding it shows.
        FindingCard(sf) { onOpenPolicy(PolicyFilter(ruleId = sf.finding.ruleId)) }
    }
}

/**
 * The Panel frame: an upper-cased title above the content. When [onClick] is set, the content
 * is wrapped in [DisableSelection].
 */
@Composable
private fun PanelFrame(
    title: String,
    c: SeldadorColors,
    onClick: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title is upper-cased here, so callers pass it in normal case.
        Text(
            title.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            color = c.inkFaint,
            fontWeight = FontWeight.Bold,
        )
        // Clickable panels wrap their content in DisableSelection, which keeps its text out of any
        // enclosing selection container; plain panels leave their text selectable.
        if (onClick != null) {
            DisableSelection { content() }
        } else {
            content()
        }
    }
}

// Deduction bar chart: lists the categories that lost points, ranks them, and draws one hoverable row per category.
@Composable
private fun DeductionBars(result: ScanResult, onCategory: (Category) -> Unit) {
    val c = LocalSeldadorColors.current
    // Only categories that actually cost points, worst first.
    val cats = result.categories.filter { it.deduction > 0 }.sortedByDescending { it.deduction }
    // When no category lost points, one line of text takes the place of both the bars and the
    // footer caption.
    if (cats.isEmpty()) {
        Text("No deductions — nothing that ran cost points.", color = c.inkMuted,
            style = MaterialTheme.typography.bodyMedium)
        return
    }
    // Every bar is scaled against the largest deduction, and coerceAtLeast(1) keeps the divisor
    // above zero. With deductions 12, 6 and 3, the bars fill 1.0, 0.5 and 0.25 of the track.
    val max = cats.maxOf { it.deduction }.coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        for (cat in cats) {
            // A hoverable, clickable row per category.
            val shape = RoundedCornerShape(SeldadorTokens.Radius.sm)
            // Each row calls rememberHoverState inside the loop, so every row tracks its own hover
            // separately.
            val (source, hovered) = rememberHoverState()
            // The remember key includes the category, so a row's click lambda is rebuilt only when
            // the callback or that row's category changes.
            val onClick = remember(onCategory, cat) { { onCategory(cat.category) } }
            Column(
                modifier = Modifier
                    .hoverable(interactionSource = source)
                    .interactive(shape, onClick = onClick)
                    .background(if (hovered) c.surfaceSunk else Color.Transparent, shape)
                    .padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Labels are not selectable.
                DisableSelection { deductionBarContent(c, cat, max) }
            }
        }
        // This footer is reached only when at least one category has a deduction, because the
        // empty case returned earlier.
        Text("Only areas with a deduction appear. Each category is capped, so one bad area cannot sink the score.",
            color = c.inkFaint, style = MaterialTheme.typography.labelMedium)
    }
}

/** One label row (name + "deducted" value) over a mint→ember gradient bar. */
@Composable
private fun deductionBarContent(c: SeldadorColors, cat: CategoryScore, max: Int) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(cat.category.displayName, style = MaterialTheme.typography.labelLarge, color = c.ink)
        Spacer(Modifier.weight(1f))
        // A capped category has "  · capped" appended and the whole label turns ember; otherwise
        // the label uses the muted ink colour.
        Text("deducted ${formatPoints(cat.deduction)}" + if (cat.capped) "  · capped" else "",
            style = MaterialTheme.typography.labelSmall, color = if (cat.capped) c.ember else c.inkMuted)
    }
    // The fraction is the category's share of the largest deduction, so the worst category always
    // fills the full track.
    BarTrack(fraction = cat.deduction / max.toFloat(),
        color = deductionColor(cat), modifier = Modifier.fillMaxWidth().height(10.dp))
}

/** Ember-amber when capped, otherwise a mint→ember gradient. */
private fun deductionColor(cat: CategoryScore): Brush =
    if (cat.capped) Brush.horizontalGradient(listOf(SeldadorColors.GradEmberA, SeldadorColors.GradEmberB, SeldadorColors.GradEmberB))
    else Brush.horizontalGradient(listOf(SeldadorColors.GradMintA, SeldadorColors.GradEmberA, SeldadorColors.GradEmberB))

// Groups the scan rules by category and lays out one hoverable tile per category, three per row.
@Composable
private fun WhatWasChecked(report: ScanReport, onCategory: (Category) -> Unit) {
    // Rules are grouped once by category and looked up per tile below.
    val byCat = report.rules.groupBy { it.category }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Every Category entry gets a tile, even one with no rules, and chunked(3) splits them
        // into rows of three. Seven categories give rows of 3, 3 and 1.
        Category.entries.chunked(3).forEach { rowCats ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowCats.forEach { cat ->
                    val rules = byCat[cat].orEmpty()
                    // Every rule in the category counts except those whose outcome is
                    // NOT_APPLICABLE. A category missing from byCat counts 0, because of orEmpty.
                    val ran = rules.count { it.outcome != RuleReport.Outcome.NOT_APPLICABLE }
                    val shape = RoundedCornerShape(SeldadorTokens.Radius.sm)
                    val (source, hovered) = rememberHoverState()
                    Box(
                        Modifier.weight(1f)
                            .hoverable(source)
                            .interactive(shape, onClick = remember(onCategory, cat) { { onCategory(cat) } })
                            .background(
                                if (hovered) LocalSeldadorColors.current.surfaceSunk else Color.Transparent,
                                shape,
                            )
                            .padding(4.dp),
                    ) {
                        DisableSelection {
                            Column {
                                // The label is the enum constant name with underscores turned into
                                // spaces, so a constant named A_B shows as "A B".
                                Text(cat.name.replace('_', ' '), style = SeldadorType.Title)
                                Text(
                                    "$ran border${if (ran == 1) "" else "s"} checked",
                                    style = SeldadorType.Caption, color = LocalSeldadorColors.current.textSecondary,
                                )
                            }
                        }
                    }
                }
                // Pad a short last row so its tiles keep the same width as full rows.
                repeat(3 - rowCats.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// The body of a pipeline tile: a label, a large value and a small sub line.
@Composable
private fun PipelineTileBody(
    c: SeldadorColors,
    label: String,
    value: String,
    sub: String,
) {
    // The whole tile body is excluded from text selection.
    DisableSelection {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(label, color = c.inkMuted, style = MaterialTheme.typography.labelMedium)
            // copy keeps the rest of LedgerNumberStyle and overrides only size and weight.
            Text(
                value,
                color = c.ink,
                style = LedgerNumberStyle.copy(
                    fontSize = 34.sp, fontWeight = FontWeight.SemiBold,
                ),
            )
            // The sub line holds the tile's context, for example the "don't apply here" count on
            // the "Not checkable" tile.
            Text(sub, color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// A row with a coloured dot beside a label and a subtitle.
@Composable
private fun StatusRow(ran: Boolean, label: String, sub: String) {
    val c = LocalSeldadorColors.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is the "has it run?" indicator.
        Surface(
            modifier = Modifier.size(26.dp),
            shape = RoundedCornerShape(13.dp),
            color = if (ran) c.kelpTint else c.surfaceSunk,
            // Off-state still reads as present via the stroke.
            border = BorderStroke(1.dp, if (ran) c.pass else c.inkFaint),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The check mark is drawn only when ran is true; otherwise the circle is left
                // empty, with just its stroke.
                if (ran) Text("✓", color = c.pass)
            }
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                label,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = c.ink,
            )
            Text(
                sub,
                style = MaterialTheme.typography.labelSmall,
                color = c.inkFaint,
            )
        }
    }
}

/** One deduction bar: category name and deduction, above a bar scaled against the largest deduction. */
@Composable
private fun DeductionBar(cat: CategoryScore, max: Int) {
    // The colours here are read through SeldadorTheme.colors, not through LocalSeldadorColors.
    val c = SeldadorTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                cat.category.displayName,
                style = MaterialTheme.typography.bodyLarge,
                color = c.ink,
            )
            // The deduction is prefixed with the Unicode minus sign, so 7 shows as "−7".
            Text(
                "\u2212${cat.deduction}",
                style = LedgerNumberStyle,
                color = c.inkMuted,
            )
        }
        // The outer box is the full-width sunken track, and the inner box, drawn on top with the
        // same 6.dp rounding, is the filled share.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .background(c.surfaceSunk, RoundedCornerShape(6.dp)),
        ) {
            // The fill width is the deduction divided by max: 4 against a max of 8 fills half the
            // track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = (cat.deduction.toFloat()) / max.toFloat())
                    .height(12.dp)
                    .background(c.medium, RoundedCornerShape(6.dp)),
            )
        }
    }
}

/** Status row for one checked category: how many checks ran, or that none could. */
@Composable
private fun CheckedCategoryRow(
    ran: Int,
    cat: Category,
) {
    // The count is reduced to a boolean for the glyph. 0 gives "not observable on this device",
    // and 3 gives "3 check(s) ran".
    StatusColumn(
        ran = ran > 0,
        label = cat.displayName,
        sub = if (ran > 0) "$ran check(s) ran" else "not observable on this device",
    )
}

/**
 * Status column: a ✓ (checks ran) / – (not observable) glyph above the label and sub-text.
 */
@Composable
private fun StatusColumn(ran: Boolean, label: String, sub: String) {
    val c = SeldadorTheme.colors
    // The clip comes before background, so the fill follows the 10.dp rounded corners. The border
    // is drawn with the same shape, and the padding, applied last, sits inside the border.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.surface)
            .border(1.dp, c.rule, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ran selects both the glyph and its colour: a check in the pass colour, or a dash in
        // faint ink.
        Text(
            text = if (ran) "✓" else "–",
            style = MaterialTheme.typography.labelMedium,
            color = if (ran) c.pass else c.inkFaint,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
            textAlign = TextAlign.Center,
        )
        // A 2.dp gap separates the glyph from the two centred text lines below it.
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = c.inkMuted,
            textAlign = TextAlign.Center,
        )
        Text(
            sub,
            style = MaterialTheme.typography.labelSmall,
            color = c.inkFaint,
            textAlign = TextAlign.Center,
        )
    }
}
