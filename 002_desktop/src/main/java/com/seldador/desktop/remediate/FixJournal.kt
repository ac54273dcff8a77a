/*
 * Keeps a journal of remediations as one JSON object per line in a file beside the settings file,
 * and reads the whole file back to answer every query. append builds an Entry, encodes it and
 * appends one line; all parses each line, dropping blank or undecodable ones. find, undoable and
 * render all call all, so each call re-reads the file. An entry counts as undone when another
 * entry names its id in undoes, and undoable and render also ask FixCatalog whether the fix is
 * reversible.
 */
package com.seldador.desktop.remediate

import com.seldador.core.json.Json
import com.seldador.core.json.JsonValue
import com.seldador.desktop.Settings
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * The local audit trail of remediations — append-only JSONL, one entry per line,
 * kept next to the settings file.
 */
object FixJournal {

    data class Entry(
        val id: String,
        val at: Long,
        val fixId: String,
        val target: Target,
        val actor: Actor,
        val status: FixStatus,
        val message: String,
        val before: Map<String, String>,
        val after: Map<String, String>,
        /** If this entry reverts another, that entry's id. */
        val undoes: String? = null,
    )

    /**
     * The journal sits in the same directory as Settings.file(), so it moves with the settings
     * location.
     */
    fun file(): File = File(Settings.file().parentFile, "fixes.jsonl")

    /**
     * Locks this object's monitor, so appends from threads in this process do not interleave
     * lines; it does not coordinate separate processes.
     */
    @Synchronized
    fun append(
        fixId: String,
        target: Target,
        actor: Actor,
        status: FixStatus,
        message: String,
        before: Map<String, String>,
        after: Map<String, String>,
        undoes: String? = null,
        journal: File = file(),
    ): Entry {
        /**
         * The id is the first 8 characters of a random UUID. If two entries ever share an id, find
         * returns the earlier line.
         */
        val e = Entry(UUID.randomUUID().toString().substring(0, 8), System.currentTimeMillis(),
            fixId, target, actor, status, message, before, after, undoes)
        /**
         * Write failures are swallowed and the entry is still returned, so callers cannot tell
         * whether it was persisted.
         */
        runCatching {
            journal.parentFile?.mkdirs()
            journal.appendText(Json.write(encode(e)) + "\n", Charsets.UTF_8)
        }
        return e
    }

    /**
     * A missing file gives an empty list rather than an error.
     */
    fun all(journal: File = file()): List<Entry> =
        if (!journal.isFile) emptyList()
        else journal.readLines(Charsets.UTF_8).mapNotNull { line ->
            if (line.isBlank()) null else Json.parseOrNull(line)?.let { decode(it) }
        }

    fun find(id: String, journal: File = file()): Entry? = all(journal).firstOrNull { it.id == id }

    /** An entry can be undone if it was applied, its fix is reversible, and it hasn't
     *  already been undone by a later entry. */
    fun undoable(entry: Entry, journal: File = file()): Boolean {
        if (entry.status != FixStatus.APPLIED) return false
        val fix = FixCatalog.byId(entry.fixId) ?: return false
        if (!fix.reversible) return false
        // Scans the whole journal for any entry whose undoes field equals this entry's id.
        return all(journal).none { it.undoes == entry.id }
    }

    /** Human-readable history of the given entries, newest first. */
    fun render(entries: List<Entry>, journal: File = file()): String = buildString {
        if (entries.isEmpty()) {
            append("No fixes have been applied with Seldador on this computer.")
            return@buildString
        }
        // Reverts are looked up in the given entries and in the journal, so an entry whose undoing
        // entry is not in the list still shows "since undone".
        val undoneIds = (entries + all(journal)).mapNotNull { it.undoes }.toSet()
        // For example, an APPLIED entry whose fix is reversible shows "undo available" until some
        // entry has undoes set to its id. After that it shows "since undone".
        entries.sortedByDescending { it.at }.forEach { e ->
            append(Instant.ofEpochMilli(e.at)).append("  [").append(e.id).append("]  ")
            append(e.status.name).append("  ").append(e.fixId)
            append("  on ").append(e.target.key)
            append("  by ").append(e.actor.name.lowercase())
            if (e.undoes != null) append("  (reverts ").append(e.undoes).append(")")
            if (e.status == FixStatus.APPLIED && e.id in undoneIds) append("  — since undone")
            else if (e.status == FixStatus.APPLIED && FixCatalog.byId(e.fixId)?.reversible == true) append("  — undo available")
            append('\n')
            if (e.message.isNotBlank()) append("    ").append(e.message).append('\n')
        }
    }

    // ---- encoding ----

    private fun map(m: Map<String, String>): JsonValue =
        Json.obj(*m.map { (k, v) -> k to Json.str(v) }.toTypedArray())

    /**
     * Target is stored as top-level fields, and decode rebuilds it. at is stored as a double,
     * which holds current epoch milliseconds exactly.
     */
    private fun encode(e: Entry): JsonValue = Json.obj(
        "id" to Json.str(e.id),
        "at" to JsonValue.Num(e.at.toDouble()),
        "fixId" to Json.str(e.fixId),
        "ruleId" to Json.str(e.target.ruleId),
        "subject" to Json.str(e.target.subject),
        "title" to Json.str(e.target.title),
        "evidence" to map(e.target.evidence),
        "actor" to Json.str(e.actor.name),
        "status" to Json.str(e.status.name),
        "message" to Json.str(e.message),
        "before" to map(e.before),
        "after" to map(e.after),
        "undoes" to (e.undoes?.let { Json.str(it) } ?: JsonValue.Null),
    )

    /**
     * A value that is not an object gives an empty map, and fields whose values are not strings
     * are dropped.
     */
    private fun strings(v: JsonValue?): Map<String, String> =
        (v as? JsonValue.Obj)?.fields?.mapNotNull { (k, x) -> x.asString?.let { k to it } }?.toMap() ?: emptyMap()

    /**
     * A missing or mistyped id, at, fixId, ruleId, actor or status throws inside runCatching, as
     * does an unknown enum name, and the line decodes to null. subject, title and message fall
     * back to an empty string.
     */
    private fun decode(j: JsonValue): Entry? = runCatching {
        Entry(
            id = j["id"]!!.asString!!,
            at = (j["at"] as JsonValue.Num).value.toLong(),
            fixId = j["fixId"]!!.asString!!,
            target = Target(
                ruleId = j["ruleId"]!!.asString!!,
                subject = j["subject"]?.asString ?: "",
                evidence = strings(j["evidence"]),
                title = j["title"]?.asString ?: "",
            ),
            actor = Actor.valueOf(j["actor"]!!.asString!!),
            status = FixStatus.valueOf(j["status"]!!.asString!!),
            message = j["message"]?.asString ?: "",
            before = strings(j["before"]),
            after = strings(j["after"]),
            undoes = j["undoes"]?.asString,
        )
    }.getOrNull()
}
