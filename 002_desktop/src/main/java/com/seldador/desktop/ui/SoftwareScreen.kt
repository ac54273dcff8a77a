/*
 * Shows the installed programs that a scan produced, along with three flagged subsets: past vendor
 * support, user-writable, and user-writable with no publisher. SoftwareScreen reads two flows from
 * AppState. While the program list is null it shows only a scan notice. Once a list exists it
 * filters it three ways, passes the counts to SoftwareDashboard and keeps the chosen tile as an
 * integer code in remembered state. That code selects the rows of the final card, and ProgramRow
 * draws every line on the screen.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.core.intel.EolCatalog
import com.seldador.desktop.AppState
import com.seldador.desktop.ScanUiState

/**
 * Installed-software list. It does not judge whether a program is malicious; it
 * only flags software past its vendor's security support and software that sits
 * in a user-writable location without naming a publisher.
 */
@Composable
fun SoftwareScreen(state: AppState) {
    val colors = LocalSeldadorColors.current
    // A null value is treated as "no list yet", and everything below the title waits on it.
    val programs by state.programs.collectAsState()
    ScrollableColumn(spacing = SeldadorTokens.Space.s4) {
        Text(
            "Installed software",
            color = colors.ink,
            style = MaterialTheme.typography.headlineMedium,
        )
        if (programs == null) {
            // The scan state is collected only inside this branch, so it decides between a
            // progress message and a prompt to scan only while the list is missing.
            val scan by state.scan.collectAsState()
            if (scan is ScanUiState.Scanning) {
                Notice(
                    "Scanning this computer… the software list appears when the scan finishes " +
                        "(about 100 seconds). You can watch progress on \"This computer\".",
                )
            } else {
                Notice(
                    "Run a scan and this fills in. The list comes from the same place Windows " +
                        "Settings reads, so it costs nothing extra — but it is a product of the " +
                        "scan rather than a separate walk of your disk.",
                )
                PrimaryButton("Run a scan", scan !is ScanUiState.Scanning) { state.runScan() }
            }
            // Leaving the lambda here means that neither the dashboard nor the lists render until
            // a program list exists.
            return@ScrollableColumn
        }

        // Properties delegated with by are not smart-cast by Kotlin, so the elvis fallback is what
        // turns the nullable type into a plain list after the null check above.
        val list = programs ?: emptyList()
        // A program counts as past support when EolCatalog.match returns anything non-null for its
        // name and version.
        val eol = list.filter { EolCatalog.match(it.name, it.version) != null }
        // No publisher named and installed where no permission was needed.
        val unattributed = list.filter { it.userWritableLocation && it.publisher.isNullOrBlank() }
        // This set contains the unattributed set. For example, 12 user-writable programs with 3
        // blank publishers give the tiles 12 and 3.
        val userWritable = list.filter { it.userWritableLocation }

        // 0 = everything, 1 = past support, 2 = no publisher, 3 = user-writable.
        var shown by remember { mutableStateOf(0) }

        // Tapping a figure shows that set; tapping the same figure again goes back to everything.
        SoftwareDashboard(
            total = list.size,
            pastSupport = eol.size,
            noPublisher = unattributed.size,
            userWritable = userWritable.size,
            selected = shown,
            onSelect = { shown = if (shown == it) 0 else it },
        )

        // Every number in this sentence comes from the same three lists the tiles use, so the text
        // and the tiles cannot disagree.
        Text(
            "${list.size} programs. ${userWritable.size} are installed somewhere you can " +
                "write without administrator permission, which is normal for package managers " +
                "and several well-known apps. ${unattributed.size} of those name no publisher.",
            modifier = Modifier.widthIn(max = 720.dp),
            color = colors.inkMuted,
            style = MaterialTheme.typography.bodyLarge,
        )

        Notice(
            "This is a list, not a verdict. Seldador does not hash files, does not consult a " +
                "reputation service, and cannot tell you whether a program is malicious — that " +
                "needs a server. It checks two things it can answer offline: whether something is " +
                "past its vendor's security support, and whether something installed itself " +
                "somewhere it needed no permission to reach, without saying who made it.",
        )

        // The two flagged cards appear whenever they have entries, whatever tile is selected. A
        // program can therefore appear here and again in the filtered card below.
        if (eol.isNotEmpty()) {
            SectionHeader("Past security support", eol.size.toString())
            Card {
                eol.forEach { p ->
                    val entry = EolCatalog.match(p.name, p.version)
                    // The catalog is matched a second time for the year. If that lookup came back
                    // null, the trailing text would be null and ProgramRow would simply leave it
                    // out.
                    ProgramRow(
                        p.name,
                        p.version,
                        entry?.let { "unsupported since ${it.endedYear}" },
                        colors.high,
                    )
                }
            }
        }

        if (unattributed.isNotEmpty()) {
            SectionHeader("No publisher, user-writable location", unattributed.size.toString())
            Card {
                unattributed.forEach {
                    // The install location is the trailing text here, so a program without one
                    // shows only its name and version.
                    ProgramRow(it.name, it.version, it.installLocation, colors.medium)
                }
            }
        }

        // Codes 1 to 3 pick a flagged set. Any other value, including the default 0, falls through
        // to the full list.
        val (title, rows) = when (shown) {
            1 -> "Past security support" to eol
            2 -> "No publisher named" to unattributed
            3 -> "Installed where you can write without permission" to userWritable
            else -> "Everything installed" to list
        }
        SectionHeader(title, rows.size.toString())
        // The reset button appears only when a filter is active. It does the same thing as tapping
        // the selected tile again.
        if (shown != 0) {
            SecondaryButton("Show everything installed") { shown = 0 }
        }
        Card {
            // The selection container lets names and versions in this card be selected and copied.
            SelectionContainer {
                Column {
                    // sortedBy on strings uses case-sensitive ordering, so "Zoom" sorts before
                    // "audacity". A blank publisher is shown as a placeholder and coloured with
                    // notChecked.
                    rows.sortedBy { it.name }.forEach { p ->
                        ProgramRow(
                            p.name,
                            p.version,
                            p.publisher?.takeIf { it.isNotBlank() } ?: "no publisher named",
                            if (p.publisher.isNullOrBlank()) colors.notChecked else colors.inkMuted,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out four equal-weight tiles whose indices 0 to 3 match the filter codes in SoftwareScreen.
 * Giving the row a height of IntrinsicSize.Min, combined with fillMaxHeight in each tile, makes
 * every tile as tall as the tallest one, so a label that wraps does not leave the tiles uneven.
 */
@Composable
private fun SoftwareDashboard(
    total: Int,
    pastSupport: Int,
    noPublisher: Int,
    userWritable: Int,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val colors = LocalSeldadorColors.current
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s3),
    ) {
        StatTile(Modifier.weight(1f), total, "Installed", colors.ink,
            selected == 0) {
            onSelect(0)
        }
        // The warning tone is used only when the count is above zero. A zero count stays muted, so
        // an empty category does not look alarming.
        StatTile(Modifier.weight(1f), pastSupport, "Past security support",
            if (pastSupport > 0) colors.high else colors.inkMuted,
            selected == 1) {
            onSelect(1)
        }
        StatTile(Modifier.weight(1f), noPublisher, "No publisher",
            if (noPublisher > 0) colors.medium else colors.inkMuted,
            selected == 2) {
            onSelect(2)
        }
        StatTile(Modifier.weight(1f), userWritable, "User-writable", colors.inkMuted,
            selected == 3) {
            onSelect(3)
        }
    }
}

/**
 * Draws one clickable count tile. Hovering and selection both tint the background, but only
 * selection adds the one-dp border, which is how the chosen tile stays recognisable under the
 * pointer. The hover flag comes from the interaction source attached through hoverable.
 */
@Composable
private fun StatTile(
    modifier: Modifier,
    value: Int,
    label: String,
    tone: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalSeldadorColors.current
    val shape = RoundedCornerShape(SeldadorTokens.Radius.lg)
    val (source, hovered) = rememberHoverState()
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .hoverable(source)
            .interactive(shape, onClick = onClick)
            .seldadorElevation(SeldadorTokens.Elevation.rest, shape),
        shape = shape,
        color = if (selected || hovered) colors.kelpTint else colors.surface,
        border = if (selected) BorderStroke(1.dp, colors.kelp) else null,
    ) {
        // Disabling selection keeps tile numbers and labels out of any text selection around the
        // tile.
        DisableSelection {
            Column(
                Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s1),
            ) {
                Text(value.toString(),
                    color = tone, maxLines = 1,
                    style = MaterialTheme.typography.headlineMedium)
                Text(label,
                    color = colors.inkMuted,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Draws one program line. The name takes all width left over by weight. The version and trailing
 * text are optional: a null version drops both its text and the spacer after it. The trailing text
 * is capped at 320 dp so that long install paths wrap instead of pushing the name aside.
 */
@Composable
private fun ProgramRow(name: String, version: String?, trailing: String?, tone: Color) {
    val colors = LocalSeldadorColors.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = SeldadorTokens.MinPointerTarget),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name,
            modifier = Modifier.weight(1f),
            color = colors.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        version?.let {
            Text(it, color = colors.inkMuted, style = LedgerNumberStyle)
            Spacer(Modifier.width(SeldadorTokens.Space.s3))
        }
        trailing?.let {
            Text(it,
                modifier = Modifier.widthIn(max = 320.dp),
                color = tone,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
