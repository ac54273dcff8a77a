/*
 * Draws the threats dashboard from one ThreatSummary, passing it down through a header, a severity
 * census, a grid of per-level tiles and a list of findings. The whole screen reads
 * `summary.incomplete` the same way: while it is set, the totals, the census counts and the
 * per-level counts are withheld. Every clickable element reports back through `onOpenPolicy` with
 * a PolicyFilter. A level tile narrows by category, a census tile by failed view plus severity,
 * and a finding card by rule id. Level tiles and level rows share CoverageBar, which proportions
 * its segments by bucket counts and hatches the not-checkable segment through `hatch`.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldador.core.LevelSummary
import com.seldador.core.ThreatSummary
import com.seldador.core.model.Severity
import com.seldador.desktop.PolicyFilter

/** Height of every bar in this screen. */
private val BAR_HEIGHT = 10.dp

/** The gap between segments. */
private val SEGMENT_GAP = 2.dp

/** Alpha applied to a segment colour when it is drawn as the *hatched* variant. */
private const val HATCH_BASE_ALPHA = 0.28f

/** Spacing, in pixels, between the hatch lines. */
private const val HATCH_STEP_PX = 7f

/** Stroke width of the hatch lines. */
private const val HATCH_STROKE_PX = 2f

/**
 * The threats dashboard: a header, the severity census, the per-level tiles and every finding,
 * in one scrolling column.
 */
@Composable
fun ThreatsScreen(summary: ThreatSummary, onOpenPolicy: (PolicyFilter) -> Unit) {
    val c = LocalSeldadorColors.current
    // The same list state drives both the LazyColumn and the scrollbar, so the thumb follows the
    // column's scroll position.
    val listState = rememberLazyListState()

    // The page scrolls, with a scrollbar along its right edge.
    Box(modifier = Modifier.fillMaxSize()) {
    // Each panel below is a single lazy item, so a panel's whole content, such as every finding,
    // is composed together once that item is visible.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(SeldadorTokens.Space.s6),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s5),
    ) {
        item { ThreatHeader(summary) }
        item { CensusPanel(summary, onOpenPolicy) }
        item {
            Panel("Monitored levels") {
                // Three tiles a row; a short last row is padded with empty weights.
                summary.levels.chunked(3).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { level ->
                            LevelTile(
                                level = level,
                                showCounts = !summary.incomplete,
                                onClick = {
                                    onOpenPolicy(PolicyFilter(category = level.category))
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // `chunked(3)` yields rows of one to three levels, so this adds zero to
                        // two spacers. For example, seven levels give rows of 3, 3 and 1, and the
                        // last row gets two spacers so its lone tile stays one third wide.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        item {
            Panel("Everything found") {
                // An empty finding list gets an explicit notice rather than an empty panel,
                // because findings only come from levels that answered.
                if (summary.allFindings.isEmpty()) {
                    Notice(
                        "Nothing was found on the levels that answered. That is not the same as " +
                            "nothing being wrong — see the not-checkable counts above."
                    )
                } else {
                    summary.allFindings.forEach { sf ->
                        FindingCard(sf) {
                            // A finding card opens the policy view narrowed to the rule that
                            // produced the finding.
                            onOpenPolicy(PolicyFilter(ruleId = sf.finding.ruleId))
                        }
                    }
                }
            }
        }
    }
    // The scrollbar is a sibling of the column inside the Box, aligned to the right edge and
    // spanning the full height over the column's padding.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(listState),
        modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
    )
    }
}

@Composable
private fun ThreatHeader(summary: ThreatSummary) {
    val c = LocalSeldadorColors.current
    Column(verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s3)) {
        Text("Threats", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        // The totals sentence is built only when the scan finished. An incomplete scan gets a
        // fixed sentence instead, so partial numbers are never printed.
        Text(
            if (summary.incomplete) {
                "Across all monitored levels. Totals are withheld because the scan did not finish."
            } else {
                "${summary.totalFound} of ${summary.totalRules} checks found something. " +
                    "${summary.totalClear} came back clear. ${summary.totalNotCheckable} could not be checked."
            },
            color = c.inkMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * How many findings at each severity, across what was checked.
 *
 * Zero counts are shown too, in the faint tone rather than hidden.
 */
@Composable
private fun CensusPanel(summary: ThreatSummary, onOpenPolicy: (PolicyFilter) -> Unit) {
    val c = LocalSeldadorColors.current
    // Counts are withheld while the scan is incomplete.
    if (summary.incomplete) {
        // The titled panel is still drawn, holding only a notice, so the section keeps its place
        // on the page while the counts are withheld.
        Panel("Severity census", content = withheldTotalsNotice)
        return
    }
    Panel("Severity census") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only these four tiers get a tile, always in this descending order, and each tile
            // takes an equal weighted share of the row.
            listOf(Severity.CRITICAL, Severity.HIGH, Severity.MEDIUM, Severity.LOW).forEach { sev ->
                SeverityTile(
                    severity = sev,
                    count = summary.countOf(sev),
                    onClick = {
                        // Failed-only, with the tier already applied.
                        onOpenPolicy(PolicyFilter(view = PolicyFilter.View.FAILED, severity = sev))
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            "Zero counts are shown too — “0 critical” is reassurance a missing row cannot give.",
            color = c.inkFaint,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

// Panel content shown when the scan did not finish and totals are withheld.
internal val withheldTotalsNotice: @Composable ColumnScope.() -> Unit = @Composable {
    // The wording is fixed, so it carries no counts or details about the scan.
    Notice(text = "Totals are withheld — the scan did not finish. The findings are still listed below; a partial scan is a partial view, not a clean bill of health.")
}

/**
 * One tile of the census: the severity's count in its own tone, with the label printed rather
 * than implied. A tile with a zero count is faint and cannot be clicked.
 */
@Composable
private fun SeverityTile(
    modifier: Modifier,
    severity: Severity,
    count: Int,
    onClick: () -> Unit,
) {
    val c = LocalSeldadorColors.current
    // A zero count is drawn in the faint ink instead of the severity colour, so a tier with
    // nothing found reads as quiet without disappearing.
    val tone = if (count == 0) c.inkFaint else c.forSeverity(severity)
    val shape = RoundedCornerShape(SeldadorTokens.Radius.md)
    val (source, hovered) = rememberHoverState()
    // This one flag disables hover tracking, the click handler and the hover tint together. A zero
    // tile therefore neither highlights nor opens an empty filtered view.
    val clickable = count > 0
    Surface(
        modifier = modifier.hoverable(source, enabled = clickable).interactive(shape, enabled = clickable, onClick = onClick),
        shape = shape,
        color = if (hovered && clickable) c.kelpTint else c.surfaceSunk,
    ) {
        DisableSelection {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    severityLabel(severity),
                    color = c.inkMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The count uses the ledger number style, enlarged and semibold, so it reads as
                // the tile's main figure beneath the smaller label.
                Text(
                    count.toString(),
                    color = tone,
                    style = LedgerNumberStyle.copy(fontWeight = FontWeight.SemiBold, fontSize = 34.sp),
                )
            }
        }
    }
}

@Composable
private fun SeverityCount(severity: Severity, count: Int) {
    val c = LocalSeldadorColors.current
    val tone = c.forSeverity(severity)
    // Only the glyph and the number fade on zero. The word keeps the muted ink, so the label stays
    // legible.
    val emphasis = if (count == 0) c.inkFaint else tone
    Row(
        modifier = Modifier.semantics(mergeDescendants = false) {
            // With `mergeDescendants` false and every child's semantics cleared, this description
            // is the only thing assistive tools read for the row, for example "0 critical".
            contentDescription = "$count ${severityLabel(severity)}"
        },
        horizontalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Glyph, count and word; the row speaks them as one description.
        Text(
            severityGlyph(severity),
            modifier = Modifier.clearAndSetSemantics {},
            color = emphasis,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            count.toString(),
            modifier = Modifier.clearAndSetSemantics {},
            color = emphasis,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold,
        )
        Text(
            severityLabel(severity),
            modifier = Modifier.clearAndSetSemantics {},
            color = c.inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun LevelRow(level: LevelSummary, showCounts: Boolean) {
    val c = LocalSeldadorColors.current
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s3)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(level.category.displayName, color = c.ink, style = MaterialTheme.typography.titleMedium)
                // A level with no worst severity shows no worst label at all.
                level.worst?.let {
                    Row(horizontalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s2), verticalAlignment = Alignment.CenterVertically) {
                        Text(severityGlyph(it), modifier = Modifier.clearAndSetSemantics {}, color = c.forSeverity(it), style = MaterialTheme.typography.bodyMedium)
                        Text("worst: ${severityLabel(it)}", color = c.forSeverity(it), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                    }
                }
            }
            when {
                // The branches are checked in order. A level with no checks gets only a note and
                // no bar, because an empty bar would say nothing.
                level.total == 0 -> Text(
                    "No checks exist for this level yet.",
                    color = c.inkFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A level whose checks all exist but none ran still gets its bar, which will then
                // show only the hatched not-checkable segment.
                level.answered == 0 -> {
                    Text(
                        "Not monitored on this device — none of its ${level.total} checks could run.",
                        color = c.notChecked,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                    CoverageBar(level, showCounts)
                }
                else -> CoverageBar(level, showCounts)
            }
            // The count line needs a finished scan and at least one check. A level with zero
            // checks has already been described above.
            if (showCounts && level.total > 0) {
                // Per-level counts are hidden while the scan is incomplete.
                Text(
                    buildString {
                        append("${level.found} found")
                        append("  ·  ${level.clear} clear")
                        append("  ·  ${level.notCheckable} not checkable")
                        // Wrong-platform and unanswered checks are reported separately.
                        if (level.doesNotApply > 0) {
                            append(" (${level.doesNotApply} written for another device")
                            if (level.unobservable > 0) append(", ${level.unobservable} unanswered")
                            append(")")
                        } else if (level.unobservable > 0) {
                            append(" (${level.unobservable} unanswered)")
                        }
                    },
                    color = c.inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * One tile in the level grid: the level's name, its worst severity glyph, its coverage bar and
 * a one-line summary.
 */
@Composable
private fun LevelTile(
    modifier: Modifier,
    level: LevelSummary,
    showCounts: Boolean,
    onClick: () -> Unit,
) {
    val c = LocalSeldadorColors.current
    val shape = RoundedCornerShape(SeldadorTokens.Radius.md)
    val (source, hovered) = rememberHoverState()
    // The whole tile is the click target and also tracks hover for the kelp tint; unlike the
    // severity tile, it is always enabled.
    Surface(
        modifier = modifier.hoverable(source).interactive(shape, onClick = onClick),
        shape = shape,
        color = if (hovered) c.kelpTint else c.surfaceSunk,
    ) {
        DisableSelection {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The level name is held to a single line so that tiles in the same row keep a
                    // matching header height.
                    Text(
                        level.category.displayName,
                        color = c.ink,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // The worst-severity glyph is decorative here, so its semantics are cleared
                    // and it is shown only when the level has a worst severity.
                    level.worst?.let {
                        Text(
                            severityGlyph(it),
                            modifier = Modifier.clearAndSetSemantics {},
                            color = c.forSeverity(it),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // A level with no checks gets no bar, only the text line below.
                if (level.total > 0) CoverageBar(level, showCounts)
                Text(
                    when {
                        level.total == 0 -> "no checks for this level"
                        showCounts -> "${level.found} found · ${level.clear} clear · ${level.notCheckable} not checkable"
                        else -> "${level.total} checks"
                    },
                    color = c.inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The per-level coverage bar: a horizontal stack whose segments are proportional to how many
 * checks in this level landed in each bucket. Empty buckets get no segment, and without
 * [showCounts] (an incomplete scan) the bar is an empty track that tells only the total.
 */
@Composable
private fun CoverageBar(level: LevelSummary, showCounts: Boolean) {
    val c = LocalSeldadorColors.current
    // The total is clamped to at least one so the division below cannot divide by zero. The `total
    // == 0` case then produces no segments anyway, because every count is filtered out.
    val total = level.total.coerceAtLeast(1)
    // The found segment takes the worst finding's colour.
    val worst = level.worst ?: Severity.LOW
    // Each triple holds count, colour and whether the segment is hatched. Zero counts are filtered
    // out because `Modifier.weight` requires a weight greater than zero.
    val segments = listOf(
        Triple(level.found, c.forSeverity(worst), false),
        Triple(level.clear, c.pass, false),
        Triple(level.notCheckable, c.notChecked, true),
    ).filter { showCounts && it.first > 0 }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(BAR_HEIGHT)
            .clip(RoundedCornerShape(SeldadorTokens.Radius.sm))
            .background(c.surfaceSunk)
            .semantics(mergeDescendants = false) {
                // A bar has no speakable content of its own; the assistive tree gets the
                // numbers it is drawn from.
                contentDescription = if (!showCounts) "${level.category.displayName}: ${level.total} checks"
                else "${level.category.displayName}: ${level.found} found, ${level.clear} clear, " +
                    "${level.notCheckable} not checkable, of ${level.total} checks"
            },
        horizontalArrangement = Arrangement.spacedBy(SEGMENT_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights are each count over the total. For example, 2 found, 5 clear and 3 not checkable
        // of 10 give weights 0.2, 0.5 and 0.3, and the Row shares the width left after the 2 dp
        // gaps in that ratio.
        segments.forEach { (count, colour, hatched) ->
            Box(
                modifier = Modifier
                    .weight(count.toFloat() / total)
                    .height(BAR_HEIGHT)
                    .background(if (hatched) colour.copy(alpha = HATCH_BASE_ALPHA) else colour)
                    .then(if (hatched) Modifier.clipToBounds().drawBehind { hatch(colour) } else Modifier),
            )
        }
    }
}

/**
 * Diagonal hatching across the segment, drawn in the segment's own colour. Used for the
 * not-checkable segment.
 */
private fun DrawScope.hatch(colour: Color) {
    // Each stroke rises at 45 degrees from (x, height) to (x + height, 0). Starting at minus the
    // height lets the first stroke's top end land at the left edge, so the left corner is covered.
    var x = -size.height
    // The loop runs to the width plus the height so strokes keep reaching the top-right corner.
    // With a 30 px by 10 px segment, x steps through -10, -3, 4, 11, 18, 25, 32 and 39, which is
    // eight lines. The segment clips them to its own bounds, so none crosses the gap.
    while (x < size.width + size.height) {
        // The strokes use the segment's full colour and are drawn over the faint fill set by the
        // `background` modifier earlier in the chain. The full-colour lines on a faint fill make
        // the pattern visible.
        drawLine(
            color = colour,
            start = Offset(x, size.height),
            end = Offset(x + size.height, 0f),
            strokeWidth = HATCH_STROKE_PX,
        )
        x += HATCH_STEP_PX
    }
}
