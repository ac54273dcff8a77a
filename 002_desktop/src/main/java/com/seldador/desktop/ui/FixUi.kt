/*
 * Draws the remediation controls for findings and the recent fix history, both driven by a
 * FixActions provider read from LocalFixActions. Both composables draw nothing when no provider is
 * set. FixBar reads the per-finding fix state from actions.fixStates, keyed by finding.key. It
 * switches between a running message, a confirmation panel and the list of fix buttons, and hands
 * choices back through applyFix or askAssistant. RecentFixes rereads FixJournal each time
 * fixLogVersion emits and sends undo clicks to undoFix. assistantPrompt builds the text handed to
 * askAssistant.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldador.core.model.Finding
import com.seldador.desktop.remediate.Fix
import com.seldador.desktop.remediate.FixCatalog
import com.seldador.desktop.remediate.FixJournal
import com.seldador.desktop.remediate.FixMode
import com.seldador.desktop.remediate.FixResult
import com.seldador.desktop.remediate.FixStatus
import com.seldador.desktop.remediate.Target
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Fix actions published for a subtree. Null where no provider is set; the fix
 * controls then do not appear.
 */
val LocalFixActions = staticCompositionLocalOf<FixActions?> { null }

/**
 * Inline remediation controls for a finding row.
 *
 * Nothing appears if [LocalFixActions] is unset or the finding is not
 * actionable. A finding with no catalog fix offers help from an AI assistant
 * instead of fix buttons.
 */
@Composable
fun FixBar(finding: Finding) {
    val actions = LocalFixActions.current ?: return
    if (!finding.severity.isActionable) return

    // The list is computed once per finding key, so a later change in what fixesFor returns for
    // the same key is not shown until the key changes.
    val fixes = remember(finding.key) { actions.fixesFor(finding) }
    val c = LocalSeldadorColors.current

    // With no fixes, the function returns early from this branch, so fixStates is never collected
    // for such findings.
    if (fixes.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Hairline()
            Text(
                "Seldador has no one-click fix for this. An AI assistant connected " +
                    "to Seldador can look at it on this computer and walk you through it.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            SecondaryButton("Get help from an AI assistant", onClick = {
                actions.askAssistant(assistantPrompt(finding))
            })
        }
        return
    }

    // Every emission of the map recomposes the bar; state is null while no fix has run for this
    // finding.
    val states by actions.fixStates.collectAsState()
    val state = states[finding.key]
    // Holds the fix awaiting a second click; keying on finding.key drops a pending choice when the
    // row is reused for another finding.
    var confirming by remember(finding.key) { mutableStateOf<Fix?>(null) }

    // Built once per finding, not per recomposition.
    val t = remember(finding.key) { Target.of(finding) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Hairline()

        // Order matters: a Running state hides the confirmation panel even if confirming is set,
        // and the idle view shows only when neither applies.
        when {
            state is FixUiState.Running -> {
                // Running carries only the fix id; if it is not in this finding's list, admin
                // stays false and just "Applying… " is shown.
                val f = fixes.firstOrNull { it.id == state.fixId }
                val admin = f?.needsAdmin?.invoke(t) == true
                Text(
                    "Applying… " + (if (admin) "Windows will ask for administrator permission." else ""),
                    color = c.inkMuted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            confirming != null -> {
                // The assertion holds because the branch just checked it; a delegated var cannot
                // be smart-cast.
                val f = confirming!!
                Text(f.title, color = c.ink, style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold)
                Text(f.whatChanges, color = c.inkMuted, style = MaterialTheme.typography.bodyLarge)
                f.sideEffects?.let {
                    Text("Side effects: $it", color = c.medium, style = MaterialTheme.typography.bodyLarge)
                }
                // Guided fixes show only their title, changes and side effects. For an automatic
                // fix that needs admin, is reversible and needs a restart, the three sentences are
                // joined with spaces. listOfNotNull drops the null restart entry otherwise.
                if (f.mode == FixMode.AUTOMATIC) {
                    Text(
                        listOfNotNull(
                            if (f.needsAdmin(t)) "Needs administrator — Windows will ask."
                            else "No administrator rights needed.",
                            if (f.reversible) "Can be undone from Recent fixes."
                            else "Cannot be undone: ${f.notReversibleWhy}",
                            if (f.needsRestart) "Takes effect after a restart." else null,
                        ).joinToString(" "),
                        color = c.inkMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Clearing confirming before applyFix leaves the panel at once; the running
                    // text appears only once fixStates reports Running.
                    PrimaryButton(if (f.mode == FixMode.GUIDED) "Open it" else "Apply fix", onClick = {
                        confirming = null
                        actions.applyFix(finding, f)
                    })
                    SecondaryButton("Cancel", onClick = { confirming = null })
                }
            }

            else -> {
                // The last finished result stays above the buttons, so the user can retry or pick
                // another fix; states other than Done add nothing here.
                state?.let { s ->
                    if (s is FixUiState.Done) {
                        FixResultLine(s.result)
                        // A failed or cancelled fix escalates to the assistant.
                        if (s.result.status == FixStatus.FAILED || s.result.status == FixStatus.CANCELLED) {
                            // REFUSED results do not get the assistant button; only FAILED and
                            // CANCELLED do.
                            SecondaryButton("Couldn't fix it here? Get help from an AI assistant", onClick = {
                                actions.askAssistant(assistantPrompt(finding, s.result))
                            })
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A button only arms confirming; nothing is applied until the confirmation
                    // click.
                    for (f in fixes) {
                        SecondaryButton(
                            if (f.mode == FixMode.GUIDED) f.title else "Fix it: " + f.title,
                            onClick = { confirming = f },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun FixResultLine(r: FixResult) {
    val c = LocalSeldadorColors.current
    // As a when expression over the enum it must cover every status, so a new FixStatus fails to
    // compile until a color is chosen.
    val color = when (r.status) {
        FixStatus.APPLIED, FixStatus.UNDONE, FixStatus.OPENED -> c.kelp
        FixStatus.CANCELLED -> c.inkMuted
        FixStatus.FAILED, FixStatus.REFUSED -> c.high
    }
    Text(r.message, color = color, style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.SemiBold)
}

/**
 * Local fix history with one-click undo. Each entry shows whether you or an AI
 * assistant applied it.
 */
@Composable
fun RecentFixes(limit: Int = 6) {
    val actions = LocalFixActions.current ?: return
    // The version's value is used only as the remember key that triggers a reread of the journal.
    val rev by actions.fixLogVersion.collectAsState()
    val undoing by actions.undoing.collectAsState()
    // Recomputed whenever the log version changes, not on every draw.
    val entries = remember(rev) { FixJournal.all() }
    if (entries.isEmpty()) return
    // Holds the ids of entries that a later entry undoes, so the original entry can be marked
    // "(since undone)".
    val undone = remember(entries) { entries.mapNotNull { it.undoes }.toSet() }
    val c = LocalSeldadorColors.current
    // Formats epoch millis in the system zone, for example as "3 Mar 14:05".
    val fmt = remember { DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault()) }

    Panel("Recent fixes") {
        // Newest first, cut to limit (six by default). The undone set comes from all entries, so
        // an undo outside the shown rows still marks its original.
        for (e in entries.sortedByDescending { it.at }.take(limit)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Falls back to the raw id when the catalog has no fix with that id.
                    val fixTitle = FixCatalog.byId(e.fixId)?.title ?: e.fixId
                    Text(
                        fixTitle + " — " + statusWord(e.status) +
                            (if (e.id in undone) " (since undone)" else ""),
                        color = c.ink, style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        buildString {
                            append(fmt.format(Instant.ofEpochMilli(e.at))); append(" · ")
                            append(e.target.key); append(" · by ")
                            // Compares the enum name as a string; any actor other than "AI" is
                            // shown as "you".
                            append(if (e.actor.name == "AI") "an AI assistant" else "you")
                        },
                        color = c.inkFaint, style = MaterialTheme.typography.bodyMedium,
                    )
                }
                when {
                    // An undo in flight replaces the button, so it cannot be clicked twice.
                    // Entries that are neither undoing nor undoable show nothing on the right.
                    e.id in undoing ->
                        Text("Undoing…", color = c.inkMuted, style = MaterialTheme.typography.bodyMedium)
                    FixJournal.undoable(e) ->
                        SecondaryButton("Undo", onClick = { actions.undoFix(e.id) })
                }
            }
        }
        // Shows the journal's absolute path so the log can be found on disk.
        Text(
            "Every fix is logged with what it replaced in ${FixJournal.file().absolutePath}.",
            color = c.inkFaint, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The status wording for the history rows; UNDONE marks the entry recording an undo itself.
 */
private fun statusWord(s: FixStatus): String = when (s) {
    FixStatus.APPLIED -> "applied"
    FixStatus.UNDONE -> "undo applied"
    FixStatus.OPENED -> "settings page opened"
    FixStatus.CANCELLED -> "cancelled"
    FixStatus.FAILED -> "failed"
    FixStatus.REFUSED -> "refused"
}

/**
 * The pre-filled question handed to an assistant for a finding. It names the
 * finding, the advice already given, any failed fix attempt, and the Seldador
 * tools that can look at the computer.
 */
fun assistantPrompt(f: Finding, failed: FixResult? = null): String = buildString {
    append("Seldador, the security scanner on this computer, found this")
    // The opening wording depends on whether a failed attempt was passed, matching the two places
    // FixBar calls this.
    append(if (failed != null) " and could not fix it:\n\n" else " and has no one-click fix for it:\n\n")
    append(f.title).append("  [").append(f.key).append("]\n")
    append(f.detail).append("\n\n")
    append("Seldador's advice: ").append(f.remediation).append("\n")
    if (failed != null) {
        // Names the tried fix by catalog title, or by its raw id when unknown.
        val tried = FixCatalog.byId(failed.fixId)?.title ?: failed.fixId
        append("It tried \"").append(tried).append("\" and got: ").append(failed.message).append("\n")
    }
    // Names the tools the assistant is asked to use, then asks for step-by-step help with undo
    // instructions.
    append("\nUse the Seldador tools (seldador_scan, seldador_facts, seldador_fixes, seldador_fix_preview) ")
    append("to look at this on my computer, then walk me through fixing it step by step. ")
    append("Before each step, tell me exactly what it changes and how to undo it.")
}
