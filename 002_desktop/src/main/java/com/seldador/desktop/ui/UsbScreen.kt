/*
 * Renders the removable-media page from one completed scan, reading the scan state and the stored
 * desktop facts from AppState. Facts are used only once the scan flow reports Complete; before
 * that, the page shows a progress notice or a prompt with a button that calls runScan. With facts
 * present, three cards follow: attached drives with encryption status, whether auto-run from
 * removable drives is blocked, and the USB devices the computer remembers. Each fact is nullable,
 * and null is always shown as unknown or not checkable, never as empty or passing.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.core.model.DesktopFacts
import com.seldador.desktop.AppState
import com.seldador.desktop.ScanUiState

/**
 * "USB & removable media" — what the scan learned about drives without ever opening
 * one of their files.
 *
 * Nothing here may promise a scan it cannot do: this reads settings and volume metadata,
 * it does not malware-scan a drive, and the page says so.
 */
@Composable
fun UsbScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    val scan by state.scan.collectAsState()
    // Facts count only while the scan is Complete, so any other state yields null even if
    // state.desktopFacts still holds a value from an earlier scan.
    val facts: DesktopFacts? = (scan as? ScanUiState.Complete)?.let { state.desktopFacts }

    ScrollableColumn(spacing = SeldadorTokens.Space.s4) {
        Text(
            "USB & removable media",
            style = MaterialTheme.typography.headlineMedium,
            color = c.ink,
        )

        // Without facts the page shows only the heading plus either a progress notice (scanning)
        // or a prompt with a run button (every other state).
        if (facts == null) {
            if (scan is ScanUiState.Scanning) {
                Notice(
                    "Scanning this computer… USB & drive details appear when the scan finishes " +
                        "(about 100 seconds). You can watch progress on \"This computer\".",
                )
            } else {
                Notice(
                    "Run a scan and this fills in. Everything here comes from the same single pass " +
                        "as the rest of the report — plugging something in and re-scanning is the way " +
                        "to check a specific drive.",
                )
                PrimaryButton("Run a scan", enabled = scan !is ScanUiState.Scanning) { state.runScan() }
            }
            // Ends the column lambda early so none of the cards below render; past this point
            // facts is smart-cast to non-null.
            return@ScrollableColumn
        }

        Notice(
            "This page does not open the files on a drive. It answers the two questions about " +
                "removable media that settings can answer. To check every file on a plugged-in " +
                "drive, use \"Scan whole PC\" — it reads them with Microsoft Defender's engine.",
        )

        val drives = facts.removableDrives
        // The count shows "unknown" for a null list, so an unreadable list is never reported as 0
        // drives.
        SectionHeader(
            "Attached now",
            drives?.size?.toString() ?: "unknown",
        )
        Card {
            // Three cases are kept apart: null means unreadable, empty means nothing attached, and
            // only a non-empty list gets one row per drive.
            when {
                drives == null -> Text(
                    "The drive list could not be read, so nothing is claimed about it. Reported as " +
                        "not checkable rather than as \"none attached\".",
                    color = c.notChecked,
                    style = MaterialTheme.typography.bodyLarge,
                )

                drives.isEmpty() -> Text(
                    "Nothing plugged in. The encryption check reports as not checkable rather than " +
                        "passing — there was nothing to look at, which is not the same as nothing being wrong.",
                    color = c.inkMuted,
                    style = MaterialTheme.typography.bodyLarge,
                )

                else -> drives.forEach { d ->
                    val status = when (d.encrypted) {
                        true -> c.pass
                        false -> c.medium
                        null -> c.notChecked
                    }
                    // The minimum height keeps every row at least a pointer-target tall even when
                    // its text is shorter.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = SeldadorTokens.MinPointerTarget),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label, when present, follows the letter after two spaces; with no
                        // label only the letter shows. The weight pushes the size and status to
                        // the right edge.
                        Text(
                            d.letter + (d.label?.let { "  $it" } ?: ""),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = c.ink,
                            modifier = Modifier.weight(1f),
                        )
                        // Size and its spacer appear only when sizeBytes is known. For example,
                        // 64,000,000,000 bytes divides to about 59.6, which %.0f rounds to "60
                        // GB".
                        d.sizeBytes?.let {
                            // Binary gigabytes (1024^3 bytes).
                            Text(
                                "%.0f GB".format(it / 1_073_741_824.0),
                                style = LedgerNumberStyle,
                                color = c.inkMuted,
                            )
                            Spacer(Modifier.width(SeldadorTokens.Space.s3))
                        }
                        Text(
                            when (d.encrypted) {
                                true -> "encrypted"
                                false -> "not encrypted"
                                null -> "encryption unknown"
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = status,
                        )
                    }
                }
            }
        }

        SectionHeader("Auto-run from a plugged-in drive")
        Card {
            // Tri-state: true keeps muted ink, false is flagged with the high colour, and null
            // says nothing either way.
            val blocked = facts.autoRunBlockedForRemovable
            Text(
                when (blocked) {
                    true -> "Blocked. Windows will not run a program off a drive just because you " +
                        "plugged it in — that has been the default since 2011, and this machine still has it."
                    false -> "Allowed. The policy on this computer has been changed from the Windows " +
                        "default, so a drive can start a program the moment it is connected. That is " +
                        "how USB worms spread."
                    null -> "Could not be read, so nothing is claimed either way."
                },
                modifier = Modifier.widthIn(max = 720.dp),
                color = when (blocked) {
                    true -> c.inkMuted
                    false -> c.high
                    null -> c.notChecked
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        val usb = facts.rememberedUsbDevices
        // As with drives, a null list shows "unknown" as the count instead of zero.
        SectionHeader("What this computer remembers", usb?.size?.toString() ?: "unknown")
        Card {
            Text(
                "Windows records every drive and phone connected to it, and keeps that record long " +
                    "after the device is gone. None of this is a problem to fix and none of it costs " +
                    "you a point — it is here because it is your computer's memory of you, and you " +
                    "should be able to see it.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A non-empty list is listed inside a SelectionContainer so entries can be selected
            // and copied; an empty list says so; a null list leaves only the explanation above.
            if (usb != null && usb.isNotEmpty()) {
                Hairline()
                SelectionContainer {
                    Column {
                        usb.forEach { device ->
                            Text(
                                device,
                                style = MaterialTheme.typography.bodyLarge,
                                color = c.ink,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = SeldadorTokens.MinPointerTarget)
                                    .padding(vertical = SeldadorTokens.Space.s1),
                            )
                        }
                    }
                }
            } else if (usb != null) {
                // Reached only for an empty, readable list, which keeps "nothing recorded"
                // separate from "could not be read".
                Text(
                    "Nothing recorded.",
                    color = c.inkMuted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }

    }
}
