package com.seldador.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.seldador.core.RuleReport
import com.seldador.core.ScanReport
import com.seldador.core.model.Category

// Groups the scan rules by category and lays out one hoverable tile per category, three per row.
@Composable
private fun WhatWasChecked(report: ScanReport, onCategory: (Category) -> Unit) {
    val byCat = report.rules.groupBy { it.category }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Every category gets a tile, even one with no rules, because iteration runs over
        // Category.entries rather than the grouped map. Seven categories give rows of 3, 3 and 1.
        Category.entries.chunked(3).forEach { rowCats ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowCats.forEach { cat ->
                    val rules = byCat[cat].orEmpty()
                    // Only rules whose outcome is not NOT_APPLICABLE are counted. For example,
                    // five rules with two not applicable read "3 borders checked". Only exactly 1
                    // takes the singular, so zero reads "0 borders".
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
                        // Keeps the tile's texts out of any enclosing selection container, so
                        // clicks act on the tile.
                        DisableSelection {
                            Column {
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
