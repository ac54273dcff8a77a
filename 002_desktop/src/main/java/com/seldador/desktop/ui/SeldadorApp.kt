/*
 * Shows the desktop window as a fixed navigation rail beside a content panel, and picks that panel
 * from the screen value that AppState exposes as observable state. Choosing a rail row passes the
 * chosen Screen back to AppState through the ShowScreen(state) callback, and the panel recomposes
 * from the new value. Colour, scrollbar style and the fix-action receiver reach every panel
 * through composition locals set once at the root. The scan and threats panels also read
 * AppState's scan state and branch on its ScanUiState variant, so several screens show the same
 * scan result. The file ends with the product mark, the status views and the score-to-colour
 * mapping the panels share.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldador.core.ThreatSummary
import com.seldador.desktop.AppState
import com.seldador.desktop.ScanUiState
import com.seldador.desktop.Screen

/** Root of the desktop app: the navigation rail and the selected screen. */
@Composable
fun SeldadorApp(state: AppState) {
    val c = LocalSeldadorColors.current
    // Collected as Compose state, so each new screen value recomposes the rail highlight and the
    // keyed panel below.
    val screen by state.screen.collectAsState()

    // Built on every recomposition from the current palette, so scrollbars follow a palette
    // change; the hovered thumb is more opaque (0.85) than the resting one (0.45).
    val scrollbarStyle = ScrollbarStyle(
        minimalHeight = 28.dp,
        thickness = 10.dp,
        shape = RoundedCornerShape(SeldadorTokens.Radius.sm),
        hoverDurationMillis = 250,
        unhoverColor = c.inkFaint.copy(alpha = 0.45f),
        hoverColor = c.inkMuted.copy(alpha = 0.85f),
    )

    // The AppState itself is the value of LocalFixActions, so any panel can reach it without
    // passing it down as a parameter.
    CompositionLocalProvider(
        LocalScrollbarStyle provides scrollbarStyle,
        LocalFixActions provides state,
    ) {
        Surface(Modifier.fillMaxSize(), color = c.paper) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // remember(state) keeps the same callback object while the AppState stays the
                // same, so recomposing the root does not hand NavRail a new onSelect each time.
                NavRail(current = screen, onSelect = remember(state) { ShowScreen(state) })
                // weight(1f) gives the panel all the width left after the 240dp rail.
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    // key() on the screen gives each panel its own slots, so remembered state
                    // does not carry over from one panel to the next.
                    key(screen) {
                        // Focus the content when it is shown, so Ctrl+A has somewhere to go.
                        val contentFocus = remember { FocusRequester() }
                        // Because the enclosing key restarts this block, the effect runs again on
                        // every screen change and focus moves to the new panel each time.
                        LaunchedEffect(Unit) { contentFocus.requestFocus() }
                        // Per panel, so what "everything" means cannot outlive the screen it was set on.
                        val selectAllHandle = remember { SelectAllHandle() }

                        // Key events that reach the selection container go to the handler built
                        // from this panel's handle and focus requester.
                        SelectionContainer(
                            modifier = Modifier.focusRequester(contentFocus).onKeyEvent(selectAllKeyHandler(selectAllHandle, contentFocus)),
                        ) {
                            // Registers this panel's selectable text with the select-all handle.
                            CaptureSelectionRegistrar(selectAllHandle)
                            // Exhaustive over the Screen enum, so a new entry will not compile
                            // until it gets a branch here.
                            when (screen) {
                                Screen.SCAN -> ScanScreen(state)
                                Screen.FULL_SCAN -> FullScanScreen(state)
                                Screen.POLICY -> PolicyScreen(state)
                                // Threats goes through a host that reads the scan state, not
                                // straight to its screen.
                                Screen.THREATS -> ThreatsHost(state)
                                Screen.LINK -> LinkScreen(state)
                                Screen.PASSWORDS -> PasswordScreen(state)
                                Screen.PHOTOS -> PhotoScreen(state)
                                Screen.SOFTWARE -> SoftwareScreen(state)
                                Screen.USB -> UsbScreen(state)
                                Screen.ASSISTANT -> AssistantScreen(state)
                                Screen.LIVE -> LiveProtectionScreen(state)
                                Screen.SETTINGS -> SettingsScreen(state)
                                Screen.ABOUT -> AboutScreen(state)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NavRail(current: Screen, onSelect: (Screen) -> Unit) {
    val c = LocalSeldadorColors.current
    Column(
        modifier = Modifier
            .width(240.dp)
            .fillMaxHeight()
            .background(c.surfaceSunk)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The mark beside the wordmark.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BrandMark(modifier = Modifier.size(32.dp))
            Text(
                "seldador",
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
                color = c.ink,
            )
        }
        Text(
            "Scans your whole PC. Nothing leaves it.",
            style = MaterialTheme.typography.labelSmall,
            color = c.inkFaint,
        )
        Spacer(Modifier.size(24.dp))

        // One row per Screen entry, in the enum's declaration order, so reordering the enum
        // reorders the rail.
        for (screen in Screen.entries) {
            val selected = screen == current
            val shape = RoundedCornerShape(SeldadorTokens.Radius.md)
            // Hover is tracked on the row itself, so the unselected items highlight under the pointer.
            val (hoverSource, hovered) = rememberHoverState()
            // Selection wins over hover: the selected row keeps its tint under the pointer, and
            // only unselected rows take the hover colour.
            val bg = when {
                selected -> c.kelpTint
                hovered -> c.surface
                else -> Color.Transparent
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .hoverable(hoverSource)
                    .interactive(
                        shape,
                        onClick = { onSelect(screen) },
                    ),
                shape = shape,
                color = bg,
            ) {
                // The accent bar is always laid out and is only transparent when the row is not
                // selected, so the title does not shift sideways when selection moves.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Accent bar marking the selected item.
                    Box(
                        Modifier
                            .width(3.dp)
                            .height(20.dp)
                            .background(if (selected) c.kelp else Color.Transparent),
                    )
                    Text(
                        text = screen.title,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (selected) c.ink else c.inkMuted,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/**
 * The product mark: a tick and a severed stroke in kelp on a paper ground.
 *
 * Drawn in a 256-unit art space, scaled by 0.8 about (134,133) and centred on (128,128).
 * Caps are butt so the gap between the two strokes stays a gap.
 */
@Composable
private fun BrandMark(modifier: Modifier = Modifier) {
    val kelp = SeldadorTokens.Brand.kelp
    val paper = SeldadorTokens.Light.paper
    // Decorative: hidden from accessibility services.
    Canvas(modifier.clearAndSetSemantics { }) {
        // s maps the 256-unit art space onto the smaller side of the canvas; a 32-pixel square
        // gives s = 0.125 and a stroke width of 27.2 × 0.125 = 3.4 pixels.
        val s = size.minDimension / 256f
        // Paper ground, then the two segments in kelp.
        drawRect(paper, size = size)
        val stroke = Stroke(width = 27.2f * s, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        // Worked example: x(44) = (128 + 0.8 × (44 − 134)) × s = 56s and y(74) = (128 + 0.8 × (74
        // − 133)) × s = 80.8s, so points are pulled toward (134,133) and moved to the centre.
        fun x(v: Float) = (128f + 0.8f * (v - 134f)) * s
        fun y(v: Float) = (128f + 0.8f * (v - 133f)) * s
        // The tick is one two-segment path, so the miter join shapes its corner at (104,192); it
        // ends at (150,148), short of where the right stroke starts at (172,126).
        val left = Path().apply {
            moveTo(x(44f), y(136f))
            lineTo(x(104f), y(192f))
            lineTo(x(150f), y(148f))
        }
        val right = Path().apply {
            moveTo(x(172f), y(126f))
            lineTo(x(224f), y(74f))
        }
        drawPath(left, color = kelp, style = stroke)
        drawPath(right, color = kelp, style = stroke)
    }
}

@Composable
private fun ScanScreen(state: AppState) {
    val scan by state.scan.collectAsState()
    // Each ScanUiState variant maps to its own view; Scanning shows the current step as the title,
    // and the Failed and Complete callbacks are remembered per AppState so their identity stays
    // stable.
    when (val s = scan) {
        is ScanUiState.FirstRun -> FirstRun(state)
        is ScanUiState.Scanning -> Centered(s.step, "Everything is happening on this computer.")
        is ScanUiState.Unsupported -> Unsupported(s.osName)
        is ScanUiState.Failed -> Failed(s.message, onRetry = remember(state) { { state.runScan() } })
        is ScanUiState.Complete -> PostureDashboard(
            state = s,
            onScan = remember(state) { { state.runScan() } },
            onOpenPolicy = remember(state) { state::openPolicy },
        )
    }
}

@Composable
private fun ThreatsHost(state: AppState) {
    // Collected here so ThreatsScreen stays a function of a ThreatSummary alone.
    val scan by state.scan.collectAsState()
    // The summary is rebuilt from the report on each recomposition, with a flag for whether the
    // scan reported any collection caveats. FirstRun, Unsupported and Failed all fall into the
    // else branch and show the no-scan placeholder.
    when (val s = scan) {
        is ScanUiState.Complete -> ThreatsScreen(
            summary = ThreatSummary.from(s.report, s.collectionCaveats.isNotEmpty()),
            onOpenPolicy = remember(state) { state::openPolicy },
        )
        is ScanUiState.Scanning -> Centered(s.step, "Everything is happening on this computer.")
        else -> Centered(
            "No scan yet.",
            "Run a scan on \"This computer\" and the threat picture appears here.",
        )
    }
}

@Composable
private fun FirstRun(state: AppState) {
    val c = LocalSeldadorColors.current
    // The weighted spacer takes whatever height the column leaves before the primary button.
    ScrollableColumn(spacing = 20.dp) {
        Text("Seldador checks this computer.\nNothing else.", style = MaterialTheme.typography.headlineMedium, color = c.ink)
        Text(
            "It works entirely offline. There is no account, no upload and no server. " +
                "The app contains no networking code at all, and the build fails if any is ever added.",
            style = MaterialTheme.typography.bodyLarge,
            color = c.inkMuted,
        )

        Promise("Your passwords are checked against a list built into the app. Nothing is sent, not even a hash.")
        Promise("Findings never leave this computer.")
        Promise("No analytics, no crash reporting, no third-party services.")
        Promise("Seldador changes a setting only when you press Fix, shows what will change first, and can undo it.")

        // When the OS is unknown (null), the detected line is left out and nothing stands in for
        // it.
        state.os?.let { os ->
            Text("Detected: ${os.displayName}", style = MaterialTheme.typography.labelSmall, color = c.inkFaint)
        }
        Spacer(Modifier.weight(1f))
        PrimaryButton("Run the first scan", onClick = remember(state) { { state.runScan() } })
    }
}

@Composable
private fun Promise(text: String) {
    val c = LocalSeldadorColors.current
    // Top alignment keeps the tick level with the first line when the promise text wraps.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text("✓", color = c.pass, fontWeight = FontWeight.Bold)
        Text(text, style = MaterialTheme.typography.bodyMedium, color = c.inkMuted)
    }
}

@Composable
private fun Centered(title: String, subtitle: String) {
    val c = LocalSeldadorColors.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = c.ink)
        Spacer(Modifier.size(12.dp))
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = c.inkFaint, textAlign = TextAlign.Center)
    }
}

/** Shown when the operating system is none of those the checks were written for. */
@Composable
private fun Unsupported(osName: String) {
    val c = LocalSeldadorColors.current
    // The reported OS name is put into the message exactly as given, inside quotes, and no checks
    // are offered.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Seldador does not know this system", style = MaterialTheme.typography.titleLarge, color = c.ink)
        Spacer(Modifier.size(12.dp))
        Text(
            "This build can inspect Windows, macOS and Linux. It reports itself as \"$osName\", which is none of them.\n\n" +
                "Rather than run checks written for a different system and show you a score built from guesses, " +
                "Seldador stops here. The link checker and the password checker still work — they do not depend on the operating system.",
            style = MaterialTheme.typography.bodyMedium,
            color = c.inkMuted,
            textAlign = TextAlign.Center,
        )
    }
}

/** A scan that did not finish shows no score, only the message and a retry. */
@Composable
private fun Failed(message: String, onRetry: () -> Unit) {
    val c = LocalSeldadorColors.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("The scan did not finish", style = MaterialTheme.typography.titleLarge, color = c.ink)
        Spacer(Modifier.size(8.dp))
        // The caller's message follows the fixed explanation after a blank line.
        Text(
            "No score is shown, because a partly-finished scan would be misleading.\n\n$message",
            style = MaterialTheme.typography.bodyMedium,
            color = c.inkMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.size(24.dp))
        // In ScanScreen this callback starts a new scan with state.runScan().
        PrimaryButton("Try again", onClick = onRetry)
    }
}

/** Maps a score to the pass/medium/high/critical colour bands. */
@Composable
fun gradeColor(score: Int): Color {
    val c = LocalSeldadorColors.current
    // Lower bounds are inclusive and tested from the top: 75 and above is pass, 74 down to 50 is
    // medium, 49 down to 25 is high, and 24 or below, including negatives, is critical; anything
    // over 100 still counts as pass.
    return when {
        score >= 75 -> c.pass
        score >= 50 -> c.medium
        score >= 25 -> c.high
        else -> c.critical
    }
}
