package com.seldador.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A row with a coloured dot beside a label and a subtitle.
@Composable
private fun StatusRow(ran: Boolean, label: String, sub: String) {
    // The palette comes from the enclosing composition.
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
            // Corner radius 13dp is half the 26dp size, so the surface is a circle; the Box
            // centres the mark in it.
            Box(contentAlignment = Alignment.Center) {
                // The mark appears only when ran is true, in the same pass colour as the border.
                if (ran) Text("✓", color = c.pass)
            }
        }
        // The Row centres this two-line block against the dot.
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                label,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = c.ink,
            )
            // Smaller, fainter text keeps the subtitle secondary.
            Text(
                sub,
                style = MaterialTheme.typography.labelSmall,
                color = c.inkFaint,
            )
        }
    }
}
