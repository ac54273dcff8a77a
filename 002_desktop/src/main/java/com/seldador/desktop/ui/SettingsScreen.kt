/*
 * Renders the settings page as one scrolling column of titled cards, every control bound to flows
 * on AppState. Each switch reads the current Settings value from state.settings and writes back
 * through state.update with a copy that changes a single field. The private Choice composable
 * draws the segmented selectors and reports only an index, so each caller maps its field to an
 * index and back. The history card also watches historyVersion and scan to decide when to recount
 * the history file. The last card shows the settings file path beside the in-memory settings as
 * serialised text.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.desktop.AppState
import com.seldador.desktop.Settings
import com.seldador.desktop.history.ScanHistory

@Composable
fun SettingsScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    // collectAsState subscribes to the flow, so every new Settings or error value recomposes the
    // whole screen.
    val settings by state.settings.collectAsState()
    val error by state.settingsError.collectAsState()

    ScrollableColumn(spacing = SeldadorTokens.Space.s4) {
        Text("Settings", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        // error is a delegated property, so the null check cannot smart-cast it and the non-null
        // assertion is needed.
        if (error != null) Notice(error!!)

        SectionHeader("Motion")
        Card {
            // Index 1 maps to true and index 0 to false. The same two-way mapping is used by every
            // Off/On choice below.
            Choice(
                "Reduce motion",
                "Animations become instant. Seldador cannot read your system's reduce-motion setting — Compose Desktop exposes no API for it, verified against the toolkit and against Windows itself — so this switch is the only way to honour that preference here.",
                listOf("Off", "On"), if (settings.reduceMotion) 1 else 0,
            ) { i -> state.update { s -> s.copy(reduceMotion = i == 1) } }
        }

        SectionHeader("Appearance")
        Card {
            // The labels are matched to Settings.ThemeChoice.entries by position, and the chosen
            // index goes straight back into entries. The label list and the enum order therefore
            // have to stay aligned and the same length.
            Choice("Theme", "Dark is a first-class theme, not an inversion: the severity colours and surface tones are different values chosen for a near-black background.",
                listOf("System", "Light", "Dark"), Settings.ThemeChoice.entries.indexOf(settings.theme),
            ) { i -> state.update { s -> s.copy(theme = Settings.ThemeChoice.entries[i]) } }
            Spacer(Modifier.height(SeldadorTokens.Space.s3))
            // A stored scale between steps snaps down for display: 1.2 shows Large and 1.05 shows
            // Normal. Picking a segment always writes the exact step, 1.0, 1.15 or 1.3.
            Choice("Text size", "Compose Desktop does not follow the Windows text-size slider, so it is set here instead.",
                listOf("Normal", "Large", "Larger"),
                if (settings.textScale >= 1.3f) 2 else if (settings.textScale >= 1.15f) 1 else 0,
            ) { i -> state.update { s -> s.copy(textScale = listOf(1.0f, 1.15f, 1.3f)[i]) } }
        }

        // historyVersion is read only as a remember key below, so that the count is redone
        // whenever the state bumps it.
        val historyVersion by state.historyVersion.collectAsState()
        val historyFile = ScanHistory.file()
        val scan by state.scan.collectAsState()
        // Counted only when the answer can have changed: `exists()` and a count are disk I/O,
        // so they are not done on each recomposition.
        val historyScans = remember(historyVersion, settings.keepHistory, scan) {
            // Each non-blank line counts as one scan. A missing file gives 0, which also disables
            // the delete button.
            if (historyFile.exists()) historyFile.useLines { lines -> lines.count { it.isNotBlank() } } else 0
        }

        SectionHeader("Scan history")
        Card {
            Choice(
                "Keep a history of scans",
                "Off by default. When on, each finished scan adds one line to a separate file so an " +
                    "assistant connected over MCP can answer \"what changed since last time\". It keeps " +
                    "rule results only — which checks failed, their severity and points — never the " +
                    "details, addresses, account names or paths behind them. Turning it off stops " +
                    "recording; it does not delete what is already kept.",
                listOf("Off", "On"),
                if (settings.keepHistory) 1 else 0,
            ) { i -> state.update { s -> s.copy(keepHistory = i == 1) } }

            Hairline()

            SelectionContainer {
                // The path sits in a SelectionContainer so it can be selected and copied.
                Text(historyFile.absolutePath, color = c.ink, style = LedgerNumberStyle)
            }
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                // Picks singular or plural wording, so 1 reads "1 scan recorded." and 3 reads "3
                // scans recorded."
                Text(
                    when (historyScans) {
                        0 -> "Nothing recorded."
                        1 -> "1 scan recorded."
                        else -> "$historyScans scans recorded."
                    },
                    color = c.inkMuted,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The enabled state follows the remembered count. It changes only when
                // historyVersion, keepHistory or scan changes, not when the file changes on disk
                // by other means.
                SecondaryButton("Delete history", enabled = historyScans > 0) { state.deleteHistory() }
            }
        }

        SectionHeader("Fixes")
        Card {
            Text(
                "Findings that Seldador can fix show a Fix button. You see what will change and any " +
                    "side effect before anything happens; changes that need administrator rights also " +
                    "show the Windows permission prompt. Every fix is logged with what it replaced, and " +
                    "can be undone from Recent fixes on the dashboard.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            Hairline()
            // Uses the same Off/On index mapping as the other switches, here bound to
            // allowAiFixes.
            Choice(
                "Let AI assistants apply fixes",
                "Off by default. When off, an assistant connected over MCP (Claude, for example) can " +
                    "find problems and explain fixes, but cannot apply them. When on, it can apply and " +
                    "undo fixes from Seldador's fixed list — never anything else. Fixes that need " +
                    "administrator rights still stop at the Windows prompt, so they need you at the " +
                    "screen; per-user settings (Office macros, sign-in on wake, startup entries in your " +
                    "account) can change without you. Every change it makes is in Recent fixes, marked " +
                    "as made by an AI assistant.",
                listOf("Off", "On"),
                if (settings.allowAiFixes) 1 else 0,
            ) { i -> state.update { s -> s.copy(allowAiFixes = i == 1) } }
        }

        SectionHeader("What Seldador writes down")
        Card {
            // The middle sentence is chosen from keepHistory, so the description always matches
            // the switch in the Scan history card.
            Text(
                "Seldador writes at most three files. This one holds the preferences above and nothing " +
                    "else — no scan results, no scores, no findings, nothing identifying this computer. " +
                    "The second is the scan history above — " +
                    (if (settings.keepHistory) "history is on, so each scan is added to it. "
                     else "history is off, so nothing is added; a file left from before stays until you delete it. ") +
                    "The third, fixes.jsonl, exists only once a fix has been applied: it records each " +
                    "change and the setting it replaced, so it can be undone. Fixes that back up a file " +
                    "(the hosts file, a certificate) keep that copy under ProgramData\\Seldador\\backups. " +
                    "Delete any of them at any time; the app starts again with defaults, but fixes in a " +
                    "deleted log can no longer be undone here.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            Hairline()
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s2)) {
                    // Shows where the preferences file lives.
                    Text(Settings.file().absolutePath, color = c.ink, style = LedgerNumberStyle)
                    Surface(shape = RoundedCornerShape(SeldadorTokens.Radius.md), color = c.surfaceSunk,
                        modifier = Modifier.fillMaxWidth()) {
                        // The box shows settings.serialise() of the value held in memory, trimmed
                        // of surrounding whitespace. It does not read the file back from disk.
                        Text(settings.serialise().trim(), color = c.inkMuted, style = LedgerNumberStyle,
                            modifier = Modifier.padding(14.dp))
                    }
                }
            }
        }

        // Width is capped at 640 dp so this closing note keeps a readable line length on wide
        // windows.
        Text(
            "\"Nothing leaves this computer\" was never the same claim as \"nothing is written\". " +
                "The difference is above, rather than argued.",
            color = c.inkFaint,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 640.dp),
        )
    }
}

/** A segmented choice among options. */
@Composable
private fun Choice(label: String, detail: String, options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Colours come from the same composition local as SettingsScreen, so the selectors follow the
    // active theme.
    val c = LocalSeldadorColors.current
    // The label and its segments share one row, with the label at the start and the segments at
    // the end. The detail text sits underneath.
    Column(verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s2)) {
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = c.ink, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s1), verticalAlignment = Alignment.Top) {
                // Segments are drawn in list order, and their positions are the indexes handed to
                // onSelect. A selectedIndex outside the range, such as -1, highlights no segment.
                options.forEachIndexed { index, option ->
                    val onClickSegment = remember(onSelect, index) { { onSelect(index) } }
                    // The selected segment swaps to an ink background, and its text uses paper
                    // below to keep the contrast.
                    Surface(
                        shape = RoundedCornerShape(SeldadorTokens.Radius.sm),
                        color = if (index == selectedIndex) c.ink else c.surfaceSunk,
                        modifier = Modifier.interactive(
                            shape = RoundedCornerShape(SeldadorTokens.Radius.sm),
                            onClick = onClickSegment,
                        ),
                    ) {
                        // Segment labels are not selectable text.
                        DisableSelection {
                            // The selected label is also bold, so the selection does not rely on
                            // colour alone.
                            Text(option, color = if (index == selectedIndex) c.paper else c.inkMuted,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = if (index == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp))
                        }
                    }
                }
            }
        }
        // Detail text is capped at 620 dp wide so long explanations wrap rather than spanning the
        // window.
        Text(detail, color = c.inkMuted, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 620.dp))
    }
}
