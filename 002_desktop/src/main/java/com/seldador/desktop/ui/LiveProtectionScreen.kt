/*
 * Draws the live-protection page from the flows on state.live and sends user actions straight back
 * to it. It keeps no state of its own. Start, Stop and the enforcement switch call live.start,
 * live.stop and live.setEnforce, and the page only changes once the matching flow emits. While
 * running, it also shows the counts row and the enforcement card. The detections list is built
 * outside that running check, and each DetectionCard shows either the enforcement result or a
 * recommendation drawn from the detection's suggested response. The small helpers at the end turn
 * severity, elevation and response values into colours and text.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldador.core.model.Severity
import com.seldador.desktop.AppState
import com.seldador.desktop.LiveDetection
import com.seldador.sensor.EnforcementOutcome
import com.seldador.sensor.Response

// The live-protection screen: start or stop the sensor, see process, connection and DNS
// counts while it runs, switch on the optional enforcement, and read the detections as
// they arrive. An empty list is shown as plainly "nothing flagged".

@Composable
fun LiveProtectionScreen(state: AppState) {
    // Theme colours come from a composition local, so every private composable here reads them
    // again rather than taking them as a parameter.
    val c = LocalSeldadorColors.current
    val live = state.live
    // Each collectAsState subscribes to one flow on live and recomposes this screen when that flow
    // emits, so all the reads below are snapshots for the current composition.
    val running by live.running.collectAsState()
    val elevated by live.elevated.collectAsState()
    val providerName by live.providerName.collectAsState()
    val counts by live.counts.collectAsState()
    val detections by live.detections.collectAsState()
    val enforce by live.enforce.collectAsState()

    ScrollableColumn(spacing = 20.dp) {
        SectionHeader("Live protection", badge = "Pro · preview")

        Notice(
            "This watches the computer as it runs and flags attack behaviour: a document " +
                "spawning a shell, an AI assistant being driven to act, credential theft, " +
                "ransomware, a process beaconing out, data smuggled over DNS. It runs a " +
                "local sensor and opens no network. It is a behavioural detector, not a " +
                "full antivirus — and right now it detects and warns. It does not yet " +
                "stop a process for you."
        )

        Card {
            Column(Modifier.padding(4.dp)) {
                Text(
                    if (running) "Watching this computer" else "Not running",
                    style = MaterialTheme.typography.titleMedium,
                    color = c.ink,
                )
                Spacer(Modifier.size(8.dp))
                // The source and elevation lines appear only while running; elevated can still be
                // null then, and elevationLine covers that case.
                if (running) {
                    Text(
                        "Source: $providerName",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                    )
                    Text(
                        elevationLine(elevated),
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                    )
                } else {
                    Text(
                        "Start it to watch process, network and DNS activity for attack behaviour. " +
                            "It stops when you leave the app.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.inkMuted,
                    )
                }
                Spacer(Modifier.size(16.dp))
                // The button chosen depends on running, not on the click, so after Start the label
                // flips only when the running flow emits true.
                if (running) {
                    SecondaryButton("Stop") { live.stop() }
                } else {
                    PrimaryButton("Start live protection") { live.start() }
                }
            }
        }

        // The counts and the enforcement switch are hidden while stopped, so enforcement can be
        // changed only during a run; the detections section below is outside this check and shows
        // whatever the detections flow holds even after Stop.
        if (running) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each card takes weight 1f, so the three split the row width left after the two
                // 12dp gaps into equal thirds.
                CountCard("Processes", counts.processes, Modifier.weight(1f))
                CountCard("Connections", counts.connections, Modifier.weight(1f))
                CountCard("DNS names", counts.dns, Modifier.weight(1f))
            }
            // The switch is driven by the enforce flow value, not local state, so a flip sticks
            // only if setEnforce leads the enforce flow to emit the new value.
            EnforceToggle(enforce, live::setEnforce)
        }

        // The badge is the detection count as text, for example "3" for three detections; an empty
        // list passes null instead of "0".
        SectionHeader("Detections", badge = if (detections.isEmpty()) null else detections.size.toString())
        // The empty message depends on running, so a stopped sensor is not described as actively
        // finding nothing.
        if (detections.isEmpty()) {
            Notice(
                if (running) {
                    "Nothing flagged yet. On a healthy machine this stays empty — that is the " +
                        "sensor working, not sitting idle. Silence here is not a clean bill of " +
                        "health; it means nothing matching an attack was seen while it was watching."
                } else {
                    "No detections. Start live protection to begin watching."
                }
            )
        } else {
            // This is a plain forEach inside the scrolling column, not a lazy list, so every
            // detection card is composed on each recomposition, in the order the flow supplies
            // them.
            detections.forEach { DetectionCard(it) }
        }
    }
}

/**
 * Stateless toggle card: checked comes from the caller and every change is only forwarded through
 * onChange.
 */
@Composable
private fun EnforceToggle(enforce: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalSeldadorColors.current
    Card {
        Column(Modifier.padding(4.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Stop flagged processes",
                        style = MaterialTheme.typography.titleSmall,
                        color = c.ink,
                    )
                    Text(
                        "Off by default. When on, a high-severity detection stops the process instead " +
                            "of only warning.",
                        style = MaterialTheme.typography.bodySmall,
                        color = c.inkMuted,
                    )
                }
                Spacer(Modifier.size(12.dp))
                Switch(checked = enforce, onCheckedChange = onChange)
            }
            // The warning, in the high-severity colour, appears only while the caller's enforce
            // value is true, so it vanishes as soon as the flow reports off.
            if (enforce) {
                Spacer(Modifier.size(10.dp))
                Text(
                    "Enforcement is on. These detections are heuristic, so this can stop a legitimate " +
                        "program. Seldador never touches system processes or itself, and it terminates " +
                        "rather than freezes — a true forensic suspend is not implemented yet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = c.high,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * The caller's modifier goes on the outer Box rather than the Card, so a weight passed from the
 * Row sizes the box that wraps the card.
 */
@Composable
private fun CountCard(label: String, value: Int, modifier: Modifier = Modifier) {
    val c = LocalSeldadorColors.current
    Box(modifier) {
        Card {
            Column(Modifier.padding(4.dp)) {
                Text(value.toString(), style = MaterialTheme.typography.headlineSmall, color = c.ink)
                Text(label, style = MaterialTheme.typography.labelMedium, color = c.inkFaint)
            }
        }
    }
}

@Composable
private fun DetectionCard(ld: LiveDetection) {
    val c = LocalSeldadorColors.current
    // A LiveDetection wraps the detection, and the detection wraps the finding; the severity, rule
    // id, title and detail all come from the finding.
    val d = ld.detection
    val f = d.finding
    // The accent is computed once and shared by the left bar and the severity word, so both always
    // match.
    val accent = severityColor(f.severity)
    Card {
        Row(Modifier.fillMaxWidth()) {
            // A thin left accent bar carries the severity read at a glance.
            Box(
                Modifier
                    .width(4.dp)
                    .height(64.dp)
                    .background(accent, RoundedCornerShape(SeldadorTokens.Radius.sm))
            )
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(f.ruleId, style = MaterialTheme.typography.labelSmall, color = c.inkFaint)
                    Text(
                        severityWord(f.severity),
                        style = MaterialTheme.typography.labelSmall,
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.size(4.dp))
                Text(
                    f.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = c.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.size(6.dp))
                Text(f.detail, style = MaterialTheme.typography.bodySmall, color = c.inkMuted)
                Spacer(Modifier.size(8.dp))
                // "Stopped" only when enforcement actually stopped the process; otherwise
                // the recommended response.
                val enf = ld.enforcement
                // The Stopped line needs both an enforcement record and a STOPPED outcome; a null
                // record or any other outcome falls back to the recommendation text.
                if (enf != null && enf.outcome == EnforcementOutcome.STOPPED) {
                    Text(
                        "Stopped: ${enf.detail}",
                        style = MaterialTheme.typography.labelMedium,
                        color = c.pass,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text(
                        recommended(d.response),
                        style = MaterialTheme.typography.labelMedium,
                        color = c.inkMuted,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Null stands for privileges not yet known, which is shown as a pending check rather than as
 * either answer.
 */
private fun elevationLine(elevated: Boolean?): String = when (elevated) {
    true -> "Running with administrator rights: full, machine-wide visibility."
    false -> "Without administrator rights: your session only. Run the app as admin for full coverage."
    null -> "Checking privileges…"
}

@Composable
private fun severityColor(sev: Severity): Color {
    val c = LocalSeldadorColors.current
    // The when has no else branch, so adding a new Severity value stops compilation here until it
    // is mapped.
    return when (sev) {
        Severity.CRITICAL -> c.critical
        Severity.HIGH -> c.high
        Severity.MEDIUM -> c.medium
        Severity.LOW, Severity.INFO -> c.inkMuted
    }
}

/**
 * The enum name is lowercased and then its first letter is capitalised, so CRITICAL becomes
 * "critical" and then "Critical".
 */
private fun severityWord(sev: Severity): String =
    sev.name.lowercase().replaceFirstChar { it.uppercase() }

// Turns the sensor's suggested response into a short recommendation line.
private fun recommended(r: Response): String = when (r) {
    // The when covers all four Response values with no else branch, so a new Response value must
    // be given its own line here before the code compiles.
    Response.KILL -> "Recommended: stop this process"
    Response.SUSPEND -> "Recommended: suspend it and investigate"
    Response.ALERT -> "Recommended: investigate"
    Response.OBSERVE -> "Recommended: note it"
}
