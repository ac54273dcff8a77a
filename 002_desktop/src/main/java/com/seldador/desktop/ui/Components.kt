package com.seldador.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldador.core.model.ScoredFinding

// The shared pieces every screen is built from, in the tokens' terms. Each one draws with
// LocalSeldadorColors, so it follows the light or dark palette of the enclosing SeldadorTheme.

/**
 * A screen's body: fills the panel, scrolls vertically with a scrollbar at the right edge, and
 * is at least as tall as the panel, so a weighted Spacer in [content] pushes what follows to the
 * bottom when the content is short.
 */
@Composable
fun ScrollableColumn(
    spacing: Dp = SeldadorTokens.Space.s4,
    hPad: Dp = 40.dp,
    vPad: Dp = 32.dp,
    padTop: Dp = vPad,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .heightIn(min = maxHeight)
                .padding(start = hPad, end = hPad, top = padTop, bottom = vPad),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
        VerticalScrollbar(rememberScrollbarAdapter(scroll), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** A full-width surface holding a stack of related lines. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalSeldadorColors.current
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(SeldadorTokens.Radius.lg),
        color = c.surface,
        border = BorderStroke(1.dp, c.rule),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s3), content = content)
    }
}

/** A section title, with an optional short badge such as a count; null shows none. */
@Composable
fun SectionHeader(title: String, badge: String? = null) {
    val c = LocalSeldadorColors.current
    Row(
        Modifier.fillMaxWidth().padding(top = SeldadorTokens.Space.s2),
        horizontalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = c.ink, style = MaterialTheme.typography.titleMedium)
        badge?.let {
            Surface(shape = RoundedCornerShape(SeldadorTokens.Radius.pill), color = c.kelpTint) {
                Text(
                    it,
                    color = c.kelp,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/** A caveat or information banner: a kelp bar beside the text on the sunk surface. */
@Composable
fun Notice(text: String) {
    val c = LocalSeldadorColors.current
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(SeldadorTokens.Radius.md), color = c.surfaceSunk) {
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(3.dp).fillMaxHeight().background(c.kelp))
            Text(
                text,
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

/** The main action of a view: filled kelp, at least [SeldadorTokens.MinTouchTarget] tall. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(SeldadorTokens.Radius.md),
        modifier = Modifier.heightIn(min = SeldadorTokens.MinTouchTarget),
    ) {
        // The label is part of the control, not text to select.
        DisableSelection { Text(text, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold) }
    }
}

/** A lesser action: outlined in kelp, at least [SeldadorTokens.MinPointerTarget] tall. */
@Composable
fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = LocalSeldadorColors.current
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(SeldadorTokens.Radius.md),
        border = BorderStroke(1.dp, if (enabled) c.kelp else c.rule),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = c.kelp),
        modifier = Modifier.heightIn(min = SeldadorTokens.MinPointerTarget),
    ) {
        DisableSelection { Text(text, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold) }
    }
}

/** A label on the left and its value on the right. */
@Composable
fun KeyValueRow(label: String, value: String, valueColor: Color = LocalSeldadorColors.current.ink) {
    val c = LocalSeldadorColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, color = c.inkMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(SeldadorTokens.Space.s3))
        Text(value, color = valueColor, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

/** A 1dp full-width rule. */
@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(LocalSeldadorColors.current.rule))
}

/**
 * One finding: severity (glyph and word, never colour alone), title, detail, what to do, the
 * rule id and the points it cost, then the [FixBar] that offers its fix. When [onClick] is set the
 * upper part opens the finding's rule; the fix controls below stay their own targets.
 */
@Composable
fun FindingCard(sf: ScoredFinding, onClick: (() -> Unit)? = null) {
    val c = LocalSeldadorColors.current
    val f = sf.finding
    val tone = c.forSeverity(f.severity)
    val shape = RoundedCornerShape(SeldadorTokens.Radius.md)
    val (source, hovered) = rememberHoverState()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = c.surface,
        border = BorderStroke(1.dp, if (onClick != null && hovered) c.kelp else c.rule),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth().then(
                    if (onClick != null) Modifier.hoverable(source).interactive(shape, onClick = onClick) else Modifier
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        severityGlyph(f.severity) + " " + severityLabel(f.severity),
                        color = tone,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.weight(1f),
                    )
                    // A finding that cost nothing shows no figure rather than "−0".
                    if (sf.deduction > 0) Text("\u2212${sf.deduction}", color = tone, style = LedgerNumberStyle)
                }
                Text(f.title, color = c.ink, style = MaterialTheme.typography.titleMedium)
                Text(f.detail, color = c.inkMuted, style = MaterialTheme.typography.bodyMedium)
            }
            Text(f.remediation, color = c.ink, style = MaterialTheme.typography.bodyMedium)
            Text(f.ruleId, color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
            FixBar(f)
        }
    }
}

/**
 * The score ring: [score] of 100 swept in [color] around a sunk track, the number in the display
 * style, the grade below it and the change against [previousScore] (none on a first scan).
 */
@Composable
fun ScoreGauge(score: Int, gradeLabel: String, previousScore: Int?, color: Color) {
    val c = LocalSeldadorColors.current
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s3),
    ) {
        Box(Modifier.size(248.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val w = 14.dp.toPx()
                val inset = Offset(w / 2, w / 2)
                val arc = Size(size.width - w, size.height - w)
                drawArc(c.surfaceSunk, 0f, 360f, false, inset, arc, style = Stroke(w))
                drawArc(color, -90f, 360f * score.coerceIn(0, 100) / 100f, false, inset, arc, style = Stroke(w, cap = StrokeCap.Butt))
            }
            Text(score.toString(), color = c.ink, style = MaterialTheme.typography.displayLarge, softWrap = false)
        }
        Surface(shape = RoundedCornerShape(SeldadorTokens.Radius.pill), color = color.copy(alpha = 0.16f)) {
            Text(
                gradeLabel.uppercase(),
                color = color,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 5.dp),
            )
        }
        Text(
            when {
                previousScore == null -> "First scan this session"
                score > previousScore -> "\u25B2 ${score - previousScore} since the last scan"
                score < previousScore -> "\u25BC ${previousScore - score} since the last scan"
                else -> "No change since the last scan"
            },
            color = c.inkFaint,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** A rounded track on the sunk surface, filled from the left to [fraction] with [color]. */
@Composable
fun BarTrack(fraction: Float, color: Brush, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(SeldadorTokens.Radius.sm)
    Box(modifier.clip(shape).background(LocalSeldadorColors.current.surfaceSunk, shape)) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(color, shape))
    }
}

/** Points as words: "1 point", "12 points". */
fun formatPoints(points: Int): String = if (points == 1) "1 point" else "$points points"

/**
 * A remembered interaction source and whether the pointer is over it. The caller attaches the
 * source with `Modifier.hoverable`.
 */
@Composable
fun rememberHoverState(): Pair<MutableInteractionSource, Boolean> {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    return source to hovered
}

/**
 * Makes an element a click target: clipped to [shape], at least
 * [SeldadorTokens.MinPointerTarget] tall, a hand pointer, and a focus ring in the theme's focus
 * colour while it holds keyboard focus. A disabled target ignores clicks.
 */
fun Modifier.interactive(shape: Shape, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val c = LocalSeldadorColors.current
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    this
        .defaultMinSize(minHeight = SeldadorTokens.MinPointerTarget)
        .clip(shape)
        .border(2.dp, if (focused) c.focusRing else Color.Transparent, shape)
        .then(if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
        .clickable(source, androidx.compose.foundation.LocalIndication.current, enabled, role = Role.Button, onClick = onClick)
}

/** Draws the token shadow [spec] under [shape]. */
fun Modifier.seldadorElevation(spec: SeldadorTokens.ShadowSpec, shape: Shape): Modifier =
    shadow(spec.dp, shape, ambientColor = spec.ambient, spotColor = spec.spot)
