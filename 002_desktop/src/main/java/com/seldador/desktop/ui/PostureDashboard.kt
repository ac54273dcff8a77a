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

/**
 * Accepts only the Complete state, so a finished report must exist before this renders.
 */
@Composable
fun PostureDashboard(
    state: ScanUiState.Complete,
    onScan: () -> Unit,
    onOpenPolicy: (PolicyFilter) -> Unit,
) {
    val c = LocalSeldadorColors.current
    val r = state.report.result
    // Only the counts of skipped checks are passed on, not the lists themselves.
    val wrong = state.report.skippedWrongPlatform.size
    val unobs = state.report.skippedUnobservable.size
    // A single caveat is enough to mark the collection incomplete; an empty list means none.
    val incomplete = state.collectionCaveats.isNotEmpty()

    ScrollableColumn(hPad = 28.dp, vPad = 18.dp) {
        PostureDashboardLambda0(incomplete, state, onScan, c, r, onOpenPolicy, unobs, wrong, this)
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
    // Panels use the large radius; tiles use the medium one.
    val shape = RoundedCornerShape(SeldadorTokens.Radius.lg)
    // The border turns kelp on hover only when the panel is clickable.
    val (panelSrc, panelHovered) = rememberHoverState()
    // The hover and click modifiers are added only when onClick is set; otherwise the chain adds
    // nothing beyond full width.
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
        PanelLambda0(title, c, onClick, content)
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
    // Fills the height it is given, so tiles placed side by side can match.
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .hoverable(tileSrc)
            .interactive(shape, onClick = onClick),
        shape = shape,
        // Hovering tints the tile kelp; at rest it sits on the sunken surface.
        color = if (tileHovered) c.kelpTint else c.surfaceSunk,
        content = {
            PipelineTileLambda0(c, label, value, sub)
        }
    )
}
