package com.seldador.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldador.core.model.Category
import com.seldador.core.model.CategoryScore

/** One deduction bar: category name and deduction, above a bar scaled against the largest deduction. */
@Composable
private fun DeductionBar(cat: CategoryScore, max: Int) {
    val c = SeldadorTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        // SpaceBetween pins the name to the left edge and the deduction to the right.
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
            // A Unicode minus sign instead of a hyphen, so the figure reads as subtracted.
            Text(
                "\u2212${cat.deduction}",
                style = ledgerNumberStyle,
                color = c.inkMuted,
            )
        }
        // The full-width sunk track drawn behind the bar. Both use the same height and corner
        // radius so the bar sits flush inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(12.dp)
                .background(c.surfaceSunk, RoundedCornerShape(6.dp)),
        ) {
            // The bar's width is this category's deduction over max, the largest deduction, so the
            // biggest one fills the track; 6 against a max of 12 fills half.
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
    // Any count of zero or below is shown as not observable, both in the glyph and in the
    // sub-text.
    StatusRow(
        ran = ran > 0,
        label = cat.displayName,
        sub = if (ran > 0) "$ran check(s) ran" else "not observable on this device",
    )
}

/**
 * Status column: a ✓ (checks ran) / – (not observable) glyph above the label and sub-text.
 */
@Composable
private fun StatusRow(ran: Boolean, label: String, sub: String) {
    val c = SeldadorTheme.colors
    // Clipping comes before the background so the fill follows the rounded corners, and the border
    // uses the same shape.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.surface)
            .border(1.dp, c.rule, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (ran) "✓" else "–",
            style = MaterialTheme.typography.labelMedium,
            color = if (ran) c.pass else c.inkFaint,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
            textAlign = TextAlign.Center,
        )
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
