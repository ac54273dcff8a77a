/*
 * Stores a summary of each scan as one JSON line in a file beside the settings file, then reads
 * those lines back to list, search, compare and render past scans as plain text. Writing goes
 * through record, which encodes only when keepHistory is on and appends to the file. Reading goes
 * through all, which decodes each line into a Snapshot and drops lines it cannot parse. The
 * search, change and render methods work on those Snapshot lists and never touch the file. The
 * file and the clock are parameters with defaults, so callers can pass another file or a fixed
 * "now".
 */
package com.seldador.desktop.history

import com.seldador.core.ScanReport
import com.seldador.core.json.Json
import com.seldador.core.json.JsonValue
import com.seldador.desktop.Settings
import java.io.File
import java.time.Instant

/**
 * Keeps scan history on this machine and deletes nothing. Each scan is one JSON line,
 * kept, searchable, and diffable against the current scan.
 *
 * Off unless asked for: nothing is written unless `keepHistory` is switched on in
 * settings. Everything stays in this one file on this machine.
 */
object ScanHistory {

    /** Finding fields that are not written to the history file. */
    val historyOmits = listOf("detail", "remediation", "evidence")

    /**
     * Sits in the same directory as the settings file, so moving the settings location also moves
     * the history.
     */
    fun file(): File = File(Settings.file().parentFile, "history.jsonl")

    /**
     * Append one scan. No-op unless keepHistory was switched on. One line per scan,
     * never pruned.
     */
    fun record(report: ScanReport, settings: Settings = Settings.load(), at: File = file()) {
        // Returns before any filesystem access, so with history off the directory and file are
        // never created.
        if (!settings.keepHistory) return
        // Creates the directory so the first append can succeed; the safe call skips this when the
        // path has no parent.
        at.parentFile?.mkdirs()
        // Appends instead of rewriting, so earlier scans stay untouched; the trailing newline
        // keeps exactly one record per line for all().
        at.appendText(Json.write(encode(report)) + "\n")
    }

    fun all(at: File = file()): List<Snapshot> {
        // A missing file means no history yet, not an error.
        if (!at.isFile) return emptyList()
        // Skips blank lines, and drops lines that fail to parse or decode instead of failing, so
        // one damaged record does not hide the rest; results are oldest first.
        return at.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { line -> Json.parseOrNull(line)?.let { decode(it) } }
            .sortedBy { it.scannedAt }
    }

    /**
     * Reads and decodes the whole file to find one snapshot; when timestamps tie, the first of
     * them in sorted order wins.
     */
    fun latest(at: File = file()): Snapshot? = all(at).maxByOrNull { it.scannedAt }

    /**
     * Search every stored scan, not just the latest. Filters combine; null means that
     * filter is not applied.
     */
    fun search(
        snapshots: List<Snapshot>,
        severity: String? = null,
        ruleId: String? = null,
        category: String? = null,
        sinceEpochMillis: Long? = null,
    ): List<Pair<Snapshot, SnapFinding>> = snapshots.sortedByDescending { it.scannedAt }
        .filter { s -> sinceEpochMillis == null || s.scannedAt >= sinceEpochMillis }
        .flatMap { s -> s.findings.map { s to it } }
        .filter { (_, f) ->
            (severity == null || f.severity.equals(severity, ignoreCase = true)) &&
                (ruleId == null || f.ruleId.equals(ruleId, ignoreCase = true)) &&
                (category == null || f.category.equals(category, ignoreCase = true))
        }

    /** What was resolved, what appeared, and what remained open, between two scans. */
    fun changesBetween(previous: Snapshot?, latest: Snapshot?): Change {
        // With no latest scan there is nothing to compare, so all three lists are empty.
        if (latest == null) return Change(emptyList(), emptyList(), emptyList())
        // Findings are matched by key; if two findings share a key, associateBy keeps the later
        // one. For example, previous keys {A,B} and latest {B,C} give resolved A, appeared C and
        // unchanged B, where B is taken from the latest scan.
        val now = latest.findings.associateBy { it.key }
        // A null previous scan gives an empty map, so every finding in latest counts as appeared.
        val then = previous?.findings.orEmpty().associateBy { it.key }
        return Change(
            resolved = then.filterKeys { it !in now }.values.toList(),
            appeared = now.filterKeys { it !in then }.values.toList(),
            unchanged = now.filterKeys { it in then }.values.toList(),
        )
    }

    /** Plain-text timeline, newest first. */
    fun renderHistory(snapshots: List<Snapshot>, now: Long = System.currentTimeMillis()): String {
        // Returns the shared explanatory message instead of an empty timeline.
        if (snapshots.isEmpty()) return NO_HISTORY
        val sb = StringBuilder()
        sb.appendLine("SELDADOR SCAN HISTORY  (${snapshots.size} recorded)")
        sb.appendLine("=".repeat(60))
        sb.appendLine("This is a stored record, not a live reading. Each line is the state at")
        sb.appendLine("the moment that scan ran; the machine may have changed since.")
        sb.appendLine()
        for (s in snapshots.sortedByDescending { it.scannedAt }) {
            // Counts every finding except those whose severity is exactly "INFO"; the match is
            // case-sensitive.
            val open = s.findings.count { it.severity != "INFO" }
            sb.appendLine(
                "${asOf(s.scannedAt, now)}  score ${s.score}/100 ${s.grade}  " +
                    "$open finding(s), ${s.checksRun} run / ${s.checksSkipped} not checkable",
            )
        }
        return sb.toString()
    }

    /** What a search found, with scan identity so the reader knows which state it was. */
    fun renderSearch(matches: List<Pair<Snapshot, SnapFinding>>, now: Long = System.currentTimeMillis()): String {
        // The empty case states that only stored scans were searched.
        if (matches.isEmpty()) return "No stored finding matches that. (This searches recorded scans, not the live machine.)"
        val sb = StringBuilder()
        sb.appendLine("MATCHES IN STORED SCANS: ${matches.size}")
        sb.appendLine("=".repeat(60))
        for ((snap, f) in matches) {
            // The subject is shown in parentheses only when non-empty; the deduction is printed
            // with a leading minus sign.
            sb.appendLine("[${f.severity}] ${f.ruleId}${if (f.subjectId.isEmpty()) "" else " (${f.subjectId})"}  -${f.deduction}")
            sb.appendLine("   ${f.title}")
            sb.appendLine("   seen in scan ${asOf(snap.scannedAt, now)}")
        }
        return sb.toString()
    }

    /** Resolved / appeared since the previous scan. */
    fun renderChanges(previous: Snapshot?, latest: Snapshot?, now: Long = System.currentTimeMillis()): String {
        // Without a latest scan, the output is the same message as an empty history.
        if (latest == null) return NO_HISTORY
        val c = changesBetween(previous, latest)
        val sb = StringBuilder()
        sb.appendLine("CHANGE SINCE THE PREVIOUS SCAN")
        sb.appendLine("=".repeat(60))
        // A null previous scan means there is no baseline, so the resolved and new sections are
        // not printed.
        if (previous == null) {
            sb.appendLine("Only one scan is on record (${asOf(latest.scannedAt, now)}), so there is")
            sb.appendLine("nothing to compare it against yet.")
        } else {
            sb.appendLine("from ${asOf(previous.scannedAt, now)}  (score ${previous.score})")
            sb.appendLine("to   ${asOf(latest.scannedAt, now)}  (score ${latest.score})")
            sb.appendLine()
            sb.appendLine("RESOLVED (${c.resolved.size}) — present before, gone now:")
            if (c.resolved.isEmpty()) sb.appendLine("   none")
            else c.resolved.forEach { sb.appendLine("   [${it.severity}] ${it.ruleId}  ${it.title}") }
            sb.appendLine()
            sb.appendLine("NEW (${c.appeared.size}) — not present before:")
            if (c.appeared.isEmpty()) sb.appendLine("   none")
            else c.appeared.forEach { sb.appendLine("   [${it.severity}] ${it.ruleId}  ${it.title}") }
            sb.appendLine()
            sb.appendLine("A resolved finding means it was not found this time. It is not proof the")
            sb.appendLine("underlying thing was fixed rather than simply not observed on this run.")
        }
        return sb.toString()
    }

    /**
     * Shared by renderHistory and renderChanges for the empty case.
     */
    private const val NO_HISTORY = "No scan history is recorded. It is off by default; turn it on with keepHistory=true in settings.conf, then run a scan. Until then there is nothing stored to search."

    /** The scan instant, then how long ago it was. */
    private fun asOf(epochMillis: Long, now: Long): String {
        // The age is clamped at zero, so a timestamp later than now reads "just now". For example,
        // 150 minutes gives "2 h ago" and 3000 minutes gives "2 d ago", because integer division
        // truncates.
        val ageMin = ((now - epochMillis).coerceAtLeast(0)) / 60_000
        val age = when {
            ageMin < 1 -> "just now"
            ageMin < 60 -> "$ageMin min ago"
            ageMin < 1440 -> "${ageMin / 60} h ago"
            else -> "${ageMin / 1440} d ago"
        }
        // Prints the absolute instant in ISO-8601 UTC form, followed by the relative age.
        return "${Instant.ofEpochMilli(epochMillis)} ($age)"
    }

    /**
     * Writes only summary fields for each finding; severity, category, platform and grade are
     * stored by their names.
     */
    private fun encode(report: ScanReport): JsonValue {
        val r = report.result
        val fields = mutableListOf<Pair<String, JsonValue>>(
            "scannedAt" to Json.str(r.scannedAt.toString()),
            "platform" to Json.str(r.platform.name),
            "score" to Json.num(r.score),
            "grade" to Json.str(r.grade.name),
            "checksRun" to Json.num(r.checksRun),
            "checksPassed" to Json.num(r.checksPassed),
            "checksSkipped" to Json.num(r.checksSkipped),
            "findings" to Json.arr(
                r.findings.map { sf ->
                    Json.obj(
                        "ruleId" to Json.str(sf.finding.ruleId),
                        "subjectId" to Json.str(sf.finding.subjectId),
                        "severity" to Json.str(sf.finding.severity.name),
                        "category" to Json.str(sf.finding.category.name),
                        "title" to Json.str(sf.finding.title),
                        "deduction" to Json.num(sf.deduction),
                    )
                },
            ),
        )
        // Optional intel fields are only written when present.
        r.intelBundleDate?.let { fields.add("intelBundleDate" to Json.str(it)) }
        // Leaving absent values out means decode reads them back as null.
        r.intelStalenessDays?.let { fields.add("intelStalenessDays" to Json.num(it)) }
        // Spreads the list into the vararg object builder, so the key order follows insertion
        // order.
        return Json.obj(*fields.toTypedArray())
    }

    /**
     * Returns null for a record without a usable timestamp; the other missing fields get defaults
     * such as 0, "UNKNOWN" or "INFO".
     */
    private fun decode(j: JsonValue): Snapshot? {
        // scannedAt must parse as a whole-number string, or the line is dropped by all(). Findings
        // without a ruleId are skipped one by one, not the whole scan.
        val at = j["scannedAt"]?.asString?.toLongOrNull() ?: return null
        return Snapshot(
            scannedAt = at,
            platform = j["platform"]?.asString ?: "UNKNOWN",
            score = j["score"]?.asInt ?: 0,
            grade = j["grade"]?.asString ?: "UNKNOWN",
            checksRun = j["checksRun"]?.asInt ?: 0,
            checksPassed = j["checksPassed"]?.asInt ?: 0,
            checksSkipped = j["checksSkipped"]?.asInt ?: 0,
            intelBundleDate = j["intelBundleDate"]?.asString,
            intelStalenessDays = j["intelStalenessDays"]?.asInt,
            findings = j["findings"]?.asArray?.mapNotNull { f ->
                SnapFinding(
                    ruleId = f["ruleId"]?.asString ?: return@mapNotNull null,
                    subjectId = f["subjectId"]?.asString ?: "",
                    severity = f["severity"]?.asString ?: "INFO",
                    category = f["category"]?.asString ?: "",
                    title = f["title"]?.asString ?: "",
                    deduction = f["deduction"]?.asInt ?: 0,
                )
            } ?: emptyList(),
        )
    }
}
