package com.seldador.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.seldador.core.model.Category
import com.seldador.core.model.CategoryScore
import com.seldador.core.model.ScanResult

// Deduction bar chart: lists the categories that lost points, ranks them, and draws one hoverable row per category.
@Composable
private fun DeductionBars(result: ScanResult, onCategory: (Category) -> Unit) {
    val c = LocalSeldadorColors.current
    // Only categories that actually cost points, worst first.
    val cats = result.categories.filter { it.deduction > 0 }.sortedByDescending { it.deduction }
    // The early return is needed because maxOf throws on an empty list. It also leaves out the
    // footnote when there are no rows.
    if (cats.isEmpty()) {
        Text("No deductions — nothing that ran cost points.", color = c.inkMuted,
            style = MaterialTheme.typography.bodyMedium)
        return
    }
    // Deductions of 8 and 4 give max 8 and bars filled to 1.0 and 0.5. Every deduction is above
    // zero here, so the floor of 1 only guards the division below.
    val max = cats.maxOf { it.deduction }.coerceAtLeast(1)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        for (cat in cats) {
            // A hoverable, clickable row per category.
            val shape = RoundedCornerShape(SeldadorTokens.Radius.sm)
            // Each row gets its own interaction source, so hovering one row never highlights
            // another.
            val (source, hovered) = rememberHoverState()
            // Keyed on both the callback and the category, so a row's click lambda is rebuilt only
            // when one of them changes.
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
        Text("Only areas with a deduction appear. Each category is capped, so one bad area cannot sink the score.",
            color = c.inkFaint, style = MaterialTheme.typography.labelMedium)
    }
}

/** One label row (name + "deducted" value) over a mint→ember gradient bar. */
@Composable
private fun deductionBarContent(c: SeldadorColors, cat: CategoryScore, max: Int) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(cat.category.label, style = MaterialTheme.typography.labelLarge, color = c.ink)
        Spacer(Modifier.weight(1f))
        // A capped category gets an extra suffix and the ember color, matching its bar.
        Text("deducted ${formatPoints(cat.deduction)}" + if (cat.capped) "  · capped" else "",
            style = MaterialTheme.typography.labelSmall, color = if (cat.capped) c.ember else c.inkMuted)
    }
    // The fill is relative to the largest deduction, not to any cap, so the worst category always
    // fills the whole track.
    BarTrack(fraction = cat.deduction / max.toFloat(),
        color = deductionColor(cat), modifier = Modifier.fillMaxWidth().height(10.dp))
}

/** Ember-amber when capped, otherwise a mint→ember gradient. */
private fun deductionColor(cat: CategoryScore): Brush =
    if (cat.capped) Brush.horizontalGradient(listOf(SeldadorColors.GradEmberA, SeldadorColors.GradEmberB, SeldadorColors.GradEmberB))
    else Brush.horizontalGradient(listOf(SeldadorColors.GradMintA, SeldadorColors.GradEmberA, SeldadorColors.GradEmberB))
