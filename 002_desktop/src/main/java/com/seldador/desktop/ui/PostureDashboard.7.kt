package com.seldador.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Clickable tile showing one pipeline figure: a label, a large value and a small sub line.
@Composable
private fun PipelineTile(
    modifier: Modifier,
    label: String,
    value: String,
    sub: String,
    onClick: () -> Unit,
) {
    val c = LocalSeldadorColors.current
    // The caller's modifier comes first, so any size or padding it sets applies outside the focus
    // and click handling added after it.
    Surface(
        modifier = modifier.focusable().clickable(onClick = onClick),
        shape = RoundedCornerShape(Radius.card),
        color = c.surface,
        border = BorderStroke(1.dp, c.rule),
    ) {
        // DisableSelection keeps these texts out of any enclosing SelectionContainer, so pressing
        // or dragging on the tile doesn't start a text selection.
        DisableSelection {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(label, color = c.inkMuted, style = MaterialTheme.typography.labelMedium)
                // copy keeps the rest of ledgerNumberStyle and overrides only size and weight.
                Text(
                    value,
                    color = c.ink,
                    style = ledgerNumberStyle.copy(
                        fontSize = 34.sp, fontWeight = FontWeight.SemiBold,
                    ),
                )
                Text(sub, color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
