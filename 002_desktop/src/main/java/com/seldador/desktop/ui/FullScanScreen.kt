/*
 * Draws the whole-PC scan screen from the current FullScanUiState in state.fullScan, with one
 * branch for each state: the idle start prompt, drive discovery, an unavailable reason with a
 * retry, per-drive progress with a stop button, and the finished results. Buttons only call
 * state.fullScan.start() or cancel(), so the scan itself is driven elsewhere and this code just
 * reflects each new state. DriveRow, outcomeLabel and outcomeTone turn each drive and its outcome
 * into a line of text and a colour. ThreatList expands the detections, and elapsed formats
 * durations for the section headers.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.desktop.AppState
import com.seldador.desktop.FullScanUiState
import com.seldador.desktop.collect.FullPcScan
import com.seldador.desktop.ui.SeldadorTokens.Space
import kotlinx.coroutines.delay

/**
 * "Scan whole PC".
 *
 * Every drive is read by Microsoft Defender; this screen starts and stops the scan and reports the
 * results. It offers no quarantine, deletion or exclusions of its own.
 */
@Composable
fun FullScanScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    // collectAsState recomposes whenever the flow emits, so every scan state change redraws the
    // matching branch below.
    val ui = state.fullScan.state.collectAsState().value

    ScrollableColumn(spacing = Space.s4) {
        Text("Scan your whole PC", color = c.ink, style = MaterialTheme.typography.headlineMedium)

        Notice(
            "Every file on every drive in this computer, including plugged-in USB drives, read by " +
                "Microsoft Defender's engine — the one already on your PC and kept up to date by Windows. " +
                "Seldador still makes no network connection. Nothing found is moved or deleted: you get the " +
                "list and decide. Settings, startup programs and drivers are covered by \"This computer\"; " +
                "together the two are the whole machine.",
        )

        when (ui) {
            is FullScanUiState.Idle -> {
                Text(
                    "A whole-PC scan reads every file, so it takes a while — often 30 minutes to a few " +
                        "hours on a full drive. You can keep using the computer and the rest of Seldador " +
                        "while it runs.",
                    color = c.inkMuted,
                    modifier = Modifier.widthIn(max = 720.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Keyed on state, so the same lambda is reused across recompositions; only a
                // different AppState gets a new one.
                val start = remember(state) { { state.fullScan.start() } }
                PrimaryButton("Scan whole PC", onClick = start)
            }

            is FullScanUiState.Preparing -> {
                Text("Finding your drives…", color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
            }

            is FullScanUiState.Unavailable -> {
                Card {
                    Text(ui.reason, color = c.notChecked, style = MaterialTheme.typography.bodyLarge)
                }
                // A retry is a plain start(), the same call as the first scan.
                val retry = remember(state) { { state.fullScan.start() } }
                SecondaryButton("Try again", onClick = retry)
            }

            is FullScanUiState.Running -> {
                // Ticks once a second so the elapsed time shown in the header stays current.
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                // Keyed on startedAtMillis, so the loop restarts only for a new run. The loop
                // never ends by itself; it is cancelled at delay when the Running branch leaves
                // composition.
                LaunchedEffect(ui.startedAtMillis) {
                    while (true) {
                        now = System.currentTimeMillis()
                        delay(1_000)
                    }
                }

                // current is zero-based, so it is shown plus one: with current 0 and three drives
                // the header reads "Scanning drive 1 of 3".
                SectionHeader(
                    "Scanning drive ${ui.current + 1} of ${ui.drives.size}",
                    elapsed(now - ui.startedAtMillis),
                )

                Card {
                    ui.drives.forEachIndexed { index, drive ->
                        val done = ui.finished.getOrNull(index)?.second
                        // A recorded outcome wins over being the current index, so a drive keeps
                        // its result even if current still points at it.
                        val status = when {
                            done != null -> outcomeLabel(done)
                            index == ui.current -> "scanning…"
                            else -> "waiting"
                        }
                        DriveRow(drive, status, tone = when {
                            done != null -> outcomeTone(done)
                            index == ui.current -> c.ink
                            else -> c.inkFaint
                        })
                    }
                }

                val cancel = remember(state) { { state.fullScan.cancel() } }
                SecondaryButton("Stop", onClick = cancel)
            }

            is FullScanUiState.Done -> {
                SectionHeader(
                    when {
                        ui.cancelled -> "Stopped"
                        ui.threats > 0 -> "Threats found on ${ui.threats} ${if (ui.threats == 1) "drive" else "drives"}"
                        ui.allClean -> "Every drive scanned — nothing found"
                        else -> "Finished, with drives not scanned"
                    },
                    elapsed(ui.elapsedMillis),
                )

                Card {
                    // Each drive row is followed by its detail: the threat list, the reason it was
                    // not scanned, or nothing when clean.
                    ui.results.forEach { (drive, outcome) ->
                        DriveRow(drive, outcomeLabel(outcome), outcomeTone(outcome))
                        when (outcome) {
                            is FullPcScan.DriveOutcome.Threats -> ThreatList(outcome)
                            is FullPcScan.DriveOutcome.NotScanned ->
                                Text(
                                    outcome.reason,
                                    color = c.inkMuted,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(bottom = Space.s2),
                                )
                            FullPcScan.DriveOutcome.Clean -> Unit
                        }
                    }
                }

                if (ui.threats > 0) {
                    Notice(
                        "Nothing has been removed. To deal with a threat, open Windows Security → Virus & " +
                            "threat protection and run a scan there; Defender will offer to quarantine or " +
                            "remove what it finds.",
                    )
                }

                // Hidden after a stop, because a cancelled run leaves drives unscanned by design.
                if (ui.notScanned > 0 && !ui.cancelled) {
                    Text(
                        "A drive listed as not scanned was not checked at all. It is not counted as clean.",
                        color = c.notChecked,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                val again = remember(state) { { state.fullScan.start() } }
                PrimaryButton("Scan again", onClick = again)
            }
        }
    }
}

@Composable
private fun DriveRow(drive: FullPcScan.Drive, status: String, tone: Color) {
    val c = LocalSeldadorColors.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = SeldadorTokens.MinPointerTarget),
        horizontalArrangement = Arrangement.spacedBy(Space.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            buildString {
                // The trailing backslash is dropped, so a root of "C:\" shows as "C:". A non-null
                // label follows after two spaces.
                append(drive.root.trimEnd('\\'))
                drive.label?.let { append("  ").append(it) }
            },
            color = c.ink,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            if (drive.kind == FullPcScan.DriveKind.REMOVABLE) "removable" else "local disk",
            color = c.inkFaint,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Text(status, color = tone, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The list of what Defender found. Selectable, but with no actions: this screen only reports.
 */
@Composable
private fun ThreatList(outcome: FullPcScan.DriveOutcome.Threats) {
    val c = LocalSeldadorColors.current
    // A Threats outcome with no detections means a count came back without a readable list. A
    // fallback message is shown, and the early return skips the empty selectable column.
    if (outcome.detections.isEmpty()) {
        Text(
            "Defender reported threats on this drive but its list could not be read (this happens on a " +
                "non-English Windows). Open Windows Security to see them.",
            color = c.high,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Selection lets the user copy threat names and paths, which are needed to act on them in
    // Windows Security.
    SelectionContainer {
        Column(modifier = Modifier.padding(bottom = Space.s2)) {
            outcome.detections.forEach { d ->
                Text(d.threat, color = c.critical, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                // Each affected resource is indented 16dp under the threat name it belongs to.
                d.resources.forEach {
                    Text(it, color = c.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
    }
}

@Composable
private fun outcomeTone(outcome: FullPcScan.DriveOutcome): Color {
    // Reading the colour palette from the CompositionLocal is why this helper must be composable,
    // while outcomeLabel need not be.
    val c = LocalSeldadorColors.current
    return when (outcome) {
        FullPcScan.DriveOutcome.Clean -> c.pass
        is FullPcScan.DriveOutcome.Threats -> c.critical
        is FullPcScan.DriveOutcome.NotScanned -> c.notChecked
    }
}

private fun outcomeLabel(outcome: FullPcScan.DriveOutcome): String = when (outcome) {
    // Worked labels: one detection gives "1 threat", three give "3 threats", and an empty list
    // falls back to "threats found".
    FullPcScan.DriveOutcome.Clean -> "scanned, nothing found"
    is FullPcScan.DriveOutcome.Threats ->
        if (outcome.detections.isEmpty()) "threats found"
        else "${outcome.detections.size} ${if (outcome.detections.size == 1) "threat" else "threats"}"
    is FullPcScan.DriveOutcome.NotScanned -> "not scanned"
}

private fun elapsed(ms: Long): String {
    // Integer division drops the milliseconds. Negative spans, such as a tick value taken just
    // before startedAtMillis, are clamped so they show as "0:00".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Hours appear only when non-zero: 3,725,000 ms gives h=1, m=2, s=5, shown as "1:02:05", while
    // 65,000 ms gives "1:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
