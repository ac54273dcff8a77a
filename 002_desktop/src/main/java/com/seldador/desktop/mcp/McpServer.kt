/*
 * Runs a newline-delimited JSON-RPC 2.0 loop on stdin and stdout that gives an MCP client tools
 * for scanning, stored history, capture review and fixes. run() reads and parses each line and
 * dispatches it by method to initialize, toolsList or toolsCall, then writes back the envelope
 * that success or error builds. toolsCall routes each tool name to a text builder, and content
 * wraps the resulting string. Scans go through report(), which keeps the latest ScanReport in
 * cachedScan so later tools reuse it until a refresh, a fix or an undo clears it. The fix tools
 * resolve a fix id and a finding key against that cached scan. Apply and undo check the settings
 * lambda on every call before handing off to Remediator with the journal file.
 */
package com.seldador.desktop.mcp

import com.seldador.core.SeldadorScanner
import com.seldador.core.ScanReport
import com.seldador.core.json.Json
import com.seldador.core.json.JsonValue
import com.seldador.core.model.DesktopOs
import com.seldador.desktop.Settings
import com.seldador.desktop.collect.DesktopCollector
import com.seldador.desktop.collect.DesktopIntel
import com.seldador.desktop.collect.WindowsProbe
import com.seldador.desktop.history.ScanHistory
import com.seldador.desktop.remediate.Fix
import com.seldador.desktop.remediate.FixCatalog
import com.seldador.desktop.remediate.FixJournal
import com.seldador.desktop.remediate.FixMode
import com.seldador.desktop.remediate.Target

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * A small MCP server over stdio (newline-delimited JSON-RPC 2.0).
 *
 * Every tool returns facts and results read from this machine. Collection runs
 * in-process through [DesktopCollector]; checks the machine would not answer are
 * reported as "not checked" rather than as "fine".
 */
class McpServer(
    private val input: BufferedReader =
        BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8), 8 * 1024),
    private val output: Writer =
        OutputStreamWriter(System.out, Charsets.UTF_8),
    private val settings: () -> Settings = { Settings.load() },
    private val journal: java.io.File = FixJournal.file(),
) {

    /** Versions we speak. Echo the client's if it is one of these, else the preferred one. */
    private val supportedVersions = setOf("2024-11-05", "2025-03-26", "2025-06-18")
    // Must stay one of supportedVersions, because initialize falls back to it for an unknown or
    // missing client version.
    private val preferredVersion = "2024-11-05"

    // This is the only state shared between tools. report() sets it, and scan, coverage, fixes and
    // resolve reuse it until a refresh. applyFix and undoFix null it so the next read re-scans the
    // changed machine.
    private var cachedScan: ScanReport? = null

    // Runs until stdin reaches end of input. Each line is handled to completion, including any
    // scan, before the next is read, so requests are served strictly one at a time.
    fun run() {
        // Requests are strictly newline-delimited on stdin.
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue

            // A line that is not JSON gets the standard parse-error code with a null id, since no
            // id can be read from it. The loop then moves on to the next line.
            val message = Json.parseOrNull(line)
            if (message == null) {
                respond(error(JsonValue.Null, -32700, "Parse error"))
                continue
            }

            // Echoed back unchanged, in whatever JSON type the client used.
            val id = message["id"] ?: JsonValue.Null
            val method = message["method"]?.asString
            // Only the presence of the key decides this, not its value. A message with "id":null
            // is a request and gets a reply, while a message with no id key is a notification.
            val isNotification = message["id"] == null

            // Known methods run even for a notification, so a notified tools/call still executes
            // its tool and only the reply is dropped at the end. An unknown method sent as a
            // notification yields null without building an error.
            val reply = when (method) {
                "initialize" -> initialize(id, message)
                "tools/list" -> success(id, toolsList())
                "tools/call" -> toolsCall(id, message)
                "ping" -> success(id, Json.obj())
                // A message with no readable method gets the standard invalid-request code, though
                // a notification of that kind still gets nothing back.
                null -> error(id, -32600, "Invalid request: no method")
                else -> if (isNotification) null else error(id, -32601, "Unknown method: $method")
            }

            // Notifications get no response, ever, even on success.
            if (reply != null && !isNotification) respond(reply)
        }
    }

    // Writes one message per line to match the newline-delimited input, and flushes every time so
    // the client is not left waiting on a buffered reply.
    private fun respond(message: JsonValue) {
        output.write(Json.write(message))
        output.write("\n")
        output.flush()
    }

    private fun initialize(id: JsonValue, request: JsonValue): JsonValue {
        val client = request["params"]?.get("protocolVersion")?.asString
        // A client asking for a version in supportedVersions gets that same string back. A client
        // asking for any other version, or sending none, is answered with preferredVersion and
        // must decide for itself whether to continue.
        val negotiated = if (client != null && client in supportedVersions) client else preferredVersion

        return success(
            id,
            Json.obj(
                "protocolVersion" to Json.str(negotiated),
                "capabilities" to Json.obj("tools" to Json.obj()),
                "serverInfo" to Json.obj(
                    "name" to Json.str("seldador"),
                    "version" to Json.str("1.0.0"),
                ),
                // Sent into the model's context, so it is the whole briefing: what
                // this tool is for, and what it refuses to do for you.
                "instructions" to Json.str(
                    "Seldador surveys THIS computer's security and can fix what it finds. " +
                        "You query, reason and recommend. Fixing has rules: seldador_fixes " +
                        "lists the fixes available for the current findings; seldador_fix_preview " +
                        "shows exactly what one would change, including the script; seldador_fix_apply " +
                        "applies one and seldador_fix_undo reverts one, but ONLY if the user has " +
                        "turned on 'Let AI assistants apply fixes' in Seldador's Settings - otherwise " +
                        "they refuse, and you should describe the fix for the user to apply from the " +
                        "Seldador window. Before applying, tell the user what will change and any " +
                        "side effect the preview lists. Fixes that need admin show a Windows prompt " +
                        "the user must accept. A fix is not proof: run seldador_scan with refresh=true " +
                        "afterwards and report whether the finding is actually gone.\n\n" +
                        "To survey the machine: call seldador_coverage first to learn what can and cannot " +
                        "be checked here; seldador_scan for a full posture read (about 100s) or " +
                        "seldador_history / seldador_search / seldador_changes to read what past scans " +
                        "already found without re-scanning; seldador_facts for the raw readings; " +
                        "seldador_probe_script to show exactly what it runs; and seldador_netlog to " +
                        "review a Wireshark capture the user exported.\n\n" +
                        "Two rules you must carry into every summary. (1) A fact reported as not " +
                        "checkable means the machine would not answer \u2014 it is NOT a pass, and rounding " +
                        "'I could not look' to 'this is fine' defeats the entire tool. (2) The score is " +
                        "deductions subtracted from 100, so it is only meaningful next to the coverage: " +
                        "a machine where little could be checked scores HIGH because little was found " +
                        "to deduct for. Say what was not checked.",
                ),
            ),
        )
    }

    // Builds the fixed tool catalogue. Each name here needs a matching branch in toolsCall,
    // because a listed name that is not routed there comes back as an unknown-tool error.
    private fun toolsList(): JsonValue {
        // Schema for the tools that take no arguments; every such entry below shares this same
        // object.
        val empty = Json.obj("type" to Json.str("object"), "properties" to Json.obj())

        return Json.obj(
            "tools" to Json.arr(
                listOf(
                    tool(
                        "seldador_scan",
                        "Run a full security scan of this computer and return the score, every " +
                            "finding, and the list of checks that could not be performed. Takes " +
                            "about 100 seconds. Read-only.",
                        Json.obj(
                            "type" to Json.str("object"),
                            "properties" to Json.obj(
                                "refresh" to Json.obj(
                                    "type" to Json.str("boolean"),
                                    "description" to Json.str(
                                        "Re-run rather than returning the previous result of this session.",
                                    ),
                                ),
                            ),
                        ),
                    ),
                    tool(
                        "seldador_facts",
                        "Return the raw facts read from this machine, including the nulls. A null " +
                            "means the machine would not answer, which is different from a negative " +
                            "answer. Read-only.",
                        empty,
                    ),
                    tool(
                        "seldador_probe_script",
                        "Return the exact PowerShell Seldador runs on this machine, so it can be read " +
                            "or re-run by hand and the output compared. Reads nothing.",
                        empty,
                    ),
                    tool(
                        "seldador_coverage",
                        "Return what Seldador can and cannot check on this platform and why, without " +
                            "running a scan.",
                        empty,
                    ),
                    tool(
                        "seldador_history",
                        "List past scans from the local history (newest first): when each ran, its score " +
                            "and how many findings it had. This reads a stored record, not the live machine, " +
                            "and never runs a scan. Empty unless the user has turned history on. Read-only.",
                        empty,
                    ),
                    tool(
                        "seldador_search",
                        "Search findings across stored scans without running one. All filters are optional " +
                            "and combine: severity (INFO/LOW/MEDIUM/HIGH/CRITICAL), rule (a rule id such as " +
                            "NET-DNS-001), category, and since (an ISO date, only scans on or after it). " +
                            "Returns matches with the date of the scan each came from. Reads stored history, " +
                            "not the live machine. Read-only.",
                        Json.obj(
                            "type" to Json.str("object"),
                            "properties" to Json.obj(
                                "severity" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("INFO, LOW, MEDIUM, HIGH or CRITICAL")),
                                "rule" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("A rule id, e.g. NET-DNS-001")),
                                "category" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("A finding category name")),
                                "since" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("ISO date (YYYY-MM-DD); only scans on or after it")),
                            ),
                        ),
                    ),
                    tool(
                        "seldador_changes",
                        "Compare the two most recent stored scans and report what is new and what is no " +
                            "longer found. A finding that is gone means it was not observed this time, which " +
                            "is not proof it was fixed. Reads stored history, runs no scan. Read-only.",
                        empty,
                    ),
                    tool(
                        "seldador_netlog",
                        "Review a network capture the USER exported from Wireshark (File -> Export Packet " +
                            "Dissections -> As CSV). Reports the domains queried, external destinations, " +
                            "cleartext protocols, and any queried name on the offline blocklist. Seldador " +
                            "captured nothing and opened no socket; it only reads the file at 'path'. A " +
                            "capture is a slice of time \u2014 a clean one means nothing bad was seen while " +
                            "watching, not that nothing bad happens. Read-only.",
                        Json.obj(
                            "type" to Json.str("object"),
                            "properties" to Json.obj(
                                "path" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("Path to the exported capture CSV to review")),
                            ),
                            "required" to Json.arr(listOf(Json.str("path"))),
                        ),
                    ),
                    tool(
                        "seldador_fixes",
                        "List the fixes Seldador can apply or guide for the findings of the most recent " +
                            "scan this session (runs a scan first if there is none). For each: the finding " +
                            "key, the fix id, whether it needs administrator rights, whether it can be " +
                            "undone, and whether AI-applied fixes are currently allowed. Read-only.",
                        empty,
                    ),
                    tool(
                        "seldador_fix_preview",
                        "Show exactly what a fix would change for one finding: description, side effects, " +
                            "and the full PowerShell script (and its undo). Runs nothing. Read-only.",
                        Json.obj(
                            "type" to Json.str("object"),
                            "properties" to Json.obj(
                                "fix" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("A fix id from seldador_fixes, e.g. smb1-off")),
                                "finding" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("The finding key from seldador_fixes, e.g. DSK-NET-003#smb1")),
                            ),
                            "required" to Json.arr(listOf(Json.str("fix"), Json.str("finding"))),
                        ),
                    ),
                    tool(
                        "seldador_fix_apply",
                        "Apply one fix to one finding. CHANGES THIS COMPUTER. Refuses unless the user " +
                            "has turned on 'Let AI assistants apply fixes' in Seldador Settings. Admin " +
                            "fixes show a Windows UAC prompt the user must accept. Tell the user what will " +
                            "change before calling it, and run seldador_scan refresh=true afterwards to verify.",
                        Json.obj(
                            "type" to Json.str("object"),
                            "properties" to Json.obj(
                                "fix" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("A fix id from seldador_fixes, e.g. smb1-off")),
                                "finding" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("The finding key from seldador_fixes, e.g. DSK-NET-003#smb1")),
                            ),
                            "required" to Json.arr(listOf(Json.str("fix"), Json.str("finding"))),
                        ),
                    ),
                    tool(
                        "seldador_fix_undo",
                        "Revert a fix applied earlier, by its log id from seldador_fix_log. CHANGES THIS " +
                            "COMPUTER. Same permission rule as seldador_fix_apply.",
                        Json.obj(
                            "type" to Json.str("object"),
                            "properties" to Json.obj(
                                "entry" to Json.obj("type" to Json.str("string"),
                                    "description" to Json.str("The log id shown by seldador_fix_log")),
                            ),
                            "required" to Json.arr(listOf(Json.str("entry"))),
                        ),
                    ),
                    tool(
                        "seldador_fix_log",
                        "List every fix applied with Seldador on this computer (by the user or an " +
                            "assistant), newest first, with log ids and whether each can still be undone. " +
                            "Read-only.",
                        empty,
                    ),
                ),
            ),
        )
    }

    // Wraps a name, a description and a JSON Schema in the shape of an MCP tools/list entry, with
    // the schema under inputSchema.
    private fun tool(name: String, description: String, schema: JsonValue) = Json.obj(
        "name" to Json.str(name),
        "description" to Json.str(description),
        "inputSchema" to schema,
    )

    // Protocol problems, meaning no tool name or an unknown one, come back as JSON-RPC errors with
    // the invalid-params code. Anything that goes wrong inside a tool comes back as a normal
    // result flagged isError instead.
    private fun toolsCall(id: JsonValue, request: JsonValue): JsonValue {
        val name = request["params"]?.get("name")?.asString
            ?: return error(id, -32602, "Missing tool name")
        // May be null. Each branch reads only the keys it needs, so a missing arguments object
        // behaves like one with every key absent.
        val arguments = request["params"]?.get("arguments")

        return try {
            // refresh counts only when it reads as boolean true, so a missing value, false or a
            // non-boolean all reuse the cache. Apply and undo return early with their own envelope
            // because they set isError from the fix outcome. That early return still sits inside
            // the try, so their exceptions are caught as well.
            val text = when (name) {
                "seldador_scan" -> scanText(arguments?.get("refresh")?.asBool == true)
                "seldador_facts" -> factsText()
                "seldador_probe_script" -> scriptText()
                "seldador_coverage" -> coverageText()
                "seldador_fixes" -> fixesText()
                "seldador_fix_preview" -> previewText(arguments)
                "seldador_fix_apply" -> return applyFix(id, arguments)
                "seldador_fix_undo" -> return undoFix(id, arguments)
                "seldador_fix_log" -> FixJournal.render(FixJournal.all(journal), journal)
                "seldador_history" -> ScanHistory
                    .renderHistory(ScanHistory.all())
                "seldador_changes" -> {
                    // getOrNull keeps this from throwing on a short history. With one stored scan
                    // the index is -1, so the earlier side is null and only the last scan is
                    // passed; with no scans both sides are null.
                    val scans = ScanHistory.all()
                    ScanHistory.renderChanges(scans.getOrNull(scans.size - 2), scans.lastOrNull())
                }
                "seldador_search" -> searchText(arguments)
                "seldador_netlog" -> netlogText(arguments?.get("path")?.asString)
                else -> return error(id, -32602, "Unknown tool: $name")
            }
            // Wrapped with isError false, so guidance such as a missing path or a nonexistent file
            // also lands here as ordinary text.
            success(id, content(text, false))
        } catch (e: Exception) {
            // A tool failure is returned as a RESULT the model can read, flagged as an error.
            success(
                id,
                content(
                    "Seldador could not complete that: ${e.message ?: e::class.simpleName}. " +
                        "Nothing about this machine should be inferred from the failure.",
                    error = true,
                ),
            )
        }
    }

    private fun netlogText(path: String?): String {
        // A missing or blank path is answered with guidance text rather than an error flag.
        if (path.isNullOrBlank()) {
            return "Provide 'path': the capture CSV the user exported from Wireshark."
        }
        val file = java.io.File(path)
        if (!file.isFile) return "No such file: $path. It must be a CSV the user exported from Wireshark."
        // If the blocklist cannot be loaded, the analysis still runs with null, so a capture
        // review does not fail only because that intel is unavailable.
        val blocklist = runCatching { DesktopIntel.load().domainBlocklist() }.getOrNull()
        // Reads the whole file into memory, then parses, analyses against the blocklist and
        // renders, in that order.
        return com.seldador.core.analysis.CaptureAnalysis.render(
            com.seldador.core.analysis.CaptureAnalysis.analyze(
                com.seldador.core.analysis.CaptureAnalysis.parse(file.readText()),
                blocklist,
            ),
        )
    }

    private fun searchText(args: JsonValue?): String {
        // since becomes epoch milliseconds at local midnight of the given date in the system zone.
        // Text that LocalDate.parse rejects becomes null, which silently drops the date filter
        // instead of failing the call.
        val since = args?.get("since")?.asString?.let {
            runCatching { java.time.LocalDate.parse(it) }.getOrNull()
                ?.atStartOfDay(java.time.ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
        }
        val scans = ScanHistory.all()
        // Each filter that is absent, or that asString yields null for, is passed as null;
        // ScanHistory.search decides how null filters combine.
        val hits = ScanHistory.search(
            scans,
            args?.get("severity")?.asString,
            args?.get("rule")?.asString,
            args?.get("category")?.asString,
            since,
        )
        return ScanHistory.renderSearch(hits)
    }

    // ------------------------------------------------------------ remediation

    private fun aiAllowedLine(): String =
        if (settings().allowAiFixes)
            "AI-applied fixes: ALLOWED by the user (admin fixes still show a Windows prompt)."
        else
            "AI-applied fixes: NOT allowed. Describe fixes to the user; they can apply them " +
                "in the Seldador window, or turn on 'Let AI assistants apply fixes' in Settings."

    /** The fixes available for the CURRENT findings of this session's scan. */
    private fun fixesText(): String {
        // May run a full scan when this session has none cached, so the first call can take as
        // long as seldador_scan.
        val report = report(false)
        val findings = report.result.actionableFindings
        val sb = StringBuilder()
        sb.appendLine(aiAllowedLine())
        sb.appendLine()
        // Records whether any finding had at least one fix, which chooses the fallback line after
        // the loop.
        var any = false
        for (sf in findings) {
            val t = Target.of(sf.finding)
            val fixes = com.seldador.desktop.remediate.Remediator.fixesFor(t)
            // Findings with no fix are left out of the listing here and counted afterwards
            // instead.
            if (fixes.isEmpty()) continue
            any = true
            sb.appendLine("${t.key}  [${sf.finding.severity}]  ${sf.finding.title}")
            for (f in fixes) {
                // A GUIDED fix that needs a restart shows "guided: opens a page, changes nothing,
                // restart needed". An AUTOMATIC reversible fix needing no admin shows "automatic,
                // no admin, undoable". needsAdmin takes the target, so one fix can differ between
                // findings.
                val tags = buildList {
                    add(if (f.mode == FixMode.GUIDED) "guided: opens a page, changes nothing" else "automatic")
                    if (f.mode == FixMode.AUTOMATIC) add(if (f.needsAdmin(t)) "needs admin (UAC prompt)" else "no admin")
                    if (f.mode == FixMode.AUTOMATIC) add(if (f.reversible) "undoable" else "NOT undoable")
                    if (f.needsRestart) add("restart needed")
                }
                sb.appendLine("    fix=${f.id}  ${f.title}  (${tags.joinToString(", ")})")
            }
        }
        // Printed only when no finding had a fix; the unfixed note below is still added after it.
        if (!any) sb.appendLine("No fixes are available for the current findings. Their written remediation still applies.")
        // Calls fixesFor again for every finding. With 5 findings of which 2 have fixes, unfixed
        // is 3, and the note is printed even though some fixes were listed above.
        val unfixed = findings.count { com.seldador.desktop.remediate.Remediator.fixesFor(Target.of(it.finding)).isEmpty() }
        if (unfixed > 0) sb.appendLine("\n$unfixed finding(s) have no fix in Seldador yet; use their written remediation.")
        return sb.toString()
    }

    // Turns the fix and finding arguments into a checked pair, throwing IllegalArgumentException
    // with a message that points back to seldador_fixes. The checks run in this order: both
    // arguments present, fix id known to FixCatalog, key present among the actionable findings of
    // the cached scan, then fix.matches.
    private fun resolve(args: JsonValue?): Pair<Fix, Target> {
        val fixId = args?.get("fix")?.asString
            ?: throw IllegalArgumentException("'fix' is required")
        // args cannot be null here, since fixId was just read from it.
        val key = args["finding"]?.asString
            ?: throw IllegalArgumentException("'finding' is required")
        val fix = FixCatalog.byId(fixId)
            ?: throw IllegalArgumentException("no fix called $fixId; call seldador_fixes")
        // Looks only at the current cached scan, running one if needed. A key that no longer
        // appears, for example after a refresh, is rejected.
        val finding = report(false).result.actionableFindings
            .map { it.finding }
            .firstOrNull { it.key == key }
            ?: throw IllegalArgumentException("no finding $key in the current scan; call seldador_fixes")
        val target = Target.of(finding)
        // Checked against the finding actually located, so a valid fix id paired with the wrong
        // finding is refused before any preview or apply.
        if (!fix.matches(target))
            throw IllegalArgumentException("fix $fixId does not apply to $key")
        return fix to target
    }

    private fun previewText(args: JsonValue?): String {
        // Resolution errors are not caught here; they reach toolsCall's catch and come back as a
        // failed tool result.
        val (fix, target) = resolve(args)
        val sb = StringBuilder()
        sb.appendLine("FIX ${fix.id}: ${fix.title}")
        sb.appendLine("for ${target.key}: ${target.title}")
        sb.appendLine()
        sb.appendLine("What changes: ${fix.whatChanges}")
        fix.sideEffects?.let { sb.appendLine("Side effects: $it") }
        // The admin and undo lines appear only for AUTOMATIC fixes, matching the tags in
        // fixesText. notReversibleWhy is read only when reversible is false.
        if (fix.mode == FixMode.AUTOMATIC) {
            sb.appendLine("Administrator rights: ${if (fix.needsAdmin(target)) "yes - Windows will show a UAC prompt" else "no"}")
            sb.appendLine("Undo: ${if (fix.reversible) "available" else "not available - ${fix.notReversibleWhy}"}")
        }
        if (fix.needsRestart) sb.appendLine("Restart: needed for it to take effect")
        sb.appendLine(aiAllowedLine())
        sb.appendLine()
        sb.appendLine("---- script ----")
        // The script text comes from Remediator.preview for this fix and target; nothing is
        // executed.
        sb.append(com.seldador.desktop.remediate.Remediator.preview(fix, target))
        return sb.toString()
    }

    private fun applyFix(id: JsonValue, args: JsonValue?): JsonValue {
        // Permission is checked before resolve, so a refused call never triggers a scan.
        // settings() is read afresh each time, so a change made in Settings applies to the next
        // call without restarting the server.
        if (!settings().allowAiFixes) {
            return success(
                id,
                content(
                    "Seldador did not change anything. Applying fixes from an AI assistant is " +
                        "switched off. The person at this computer can turn it on in Seldador > " +
                        "Settings > Fixes (\"Let AI assistants apply fixes\"), or apply this fix " +
                        "themselves from the finding in the Seldador window. Until then, describe " +
                        "the fix to them instead.",
                    error = true,
                ),
            )
        }
        // Only IllegalArgumentException from resolve becomes a readable refusal here; any other
        // exception reaches toolsCall's catch.
        val (fix, target) = try {
            resolve(args)
        } catch (e: IllegalArgumentException) {
            return success(id, content("Seldador could not do that: ${e.message}.", error = true))
        }
        // Cleared before applying, whatever the outcome, so the next scan-based tool re-reads the
        // machine instead of reporting findings from before the change.
        cachedScan = null
        // Actor.AI marks the journal entry as made by an assistant. settings() is read a second
        // time and passed along with the journal file.
        return resultContent(id, com.seldador.desktop.remediate.Remediator.apply(
            fix, target, com.seldador.desktop.remediate.Actor.AI, settings(), journal))
    }

    private fun undoFix(id: JsonValue, args: JsonValue?): JsonValue {
        // Same gate and same refusal text as applyFix, checked before the entry argument is even
        // looked at.
        if (!settings().allowAiFixes) {
            return success(
                id,
                content(
                    "Seldador did not change anything. Applying fixes from an AI assistant is " +
                        "switched off. The person at this computer can turn it on in Seldador > " +
                        "Settings > Fixes (\"Let AI assistants apply fixes\"), or apply this fix " +
                        "themselves from the finding in the Seldador window. Until then, describe " +
                        "the fix to them instead.",
                    error = true,
                ),
            )
        }
        // A missing entry comes back as a readable error result, not as a JSON-RPC error.
        val entry = args?.get("entry")?.asString
            ?: return success(id, content("Seldador could not do that: 'entry' is required.", error = true))
        // Cleared before undoing, for the same reason as in applyFix.
        cachedScan = null
        return resultContent(id, com.seldador.desktop.remediate.Remediator.undo(
            entry, com.seldador.desktop.remediate.Actor.AI, settings(), journal))
    }

    // Prints status and message, then the before and after maps as key=value lists when they are
    // non-empty. The log id follows when there is one, and a re-scan reminder only when
    // changedSomething is true. isError is set only for FAILED and REFUSED, so every other status
    // reads as success to the client.
    private fun resultContent(id: JsonValue, r: com.seldador.desktop.remediate.FixResult): JsonValue {
        val sb = StringBuilder()
        sb.appendLine("${r.status}: ${r.message}")
        if (r.before.isNotEmpty()) sb.appendLine("before: ${r.before.entries.joinToString(", ") { "${it.key}=${it.value}" }}")
        if (r.after.isNotEmpty()) sb.appendLine("after:  ${r.after.entries.joinToString(", ") { "${it.key}=${it.value}" }}")
        r.journalId?.let { sb.appendLine("log id: $it") }
        if (r.changedSomething) sb.appendLine("Now run seldador_scan with refresh=true and report whether the finding is gone.")
        return success(id, content(sb.toString(),
            error = r.status == com.seldador.desktop.remediate.FixStatus.FAILED ||
                r.status == com.seldador.desktop.remediate.FixStatus.REFUSED))
    }

    // ------------------------------------------------------------ scan plumbing

    /**
     * Run (or reuse) this session's scan, collecting in-process.
     */
    private fun report(refresh: Boolean): ScanReport {
        // Returns the cached report unless refresh is true. A refresh always collects again and
        // replaces the cache.
        cachedScan?.let { if (!refresh) return it }

        // This one-argument call resolves to Kotlin's standard error(), not the three-argument
        // JSON-RPC builder, so it throws IllegalStateException, which toolsCall turns into a
        // failed result.
        val collector = DesktopCollector.forCurrentOs()
            ?: error("this operating system is not one Seldador can inspect")
        // Intel is reloaded on every fresh scan, and its snapshot is stamped with today's local
        // date as ISO text before the collector gets it.
        val intel = DesktopIntel.load()

        val snapshot = collector.collect(intel.snapshot(java.time.LocalDate.now().toString()))
        val report = SeldadorScanner().scan(snapshot)
        // The report is cached before history is written, so if ScanHistory.record throws, the
        // report stays cached even though the exception propagates.
        cachedScan = report
        // Only when collection was not reported as incomplete: a partial read must not go into history.
        if (snapshot.desktop?.collectionCompleted != false) {
            ScanHistory.record(report, settings())
        }
        return report
    }

    // Lays out, in order: coverage counts, score, the score caveat, findings, then the checks the
    // machine would not answer.
    private fun scanText(refresh: Boolean): String {
        val report = report(refresh)
        val result = report.result
        // Looked up here only to decide the trailing blank line; the scan itself already came from
        // report().
        val collector = DesktopCollector.forCurrentOs()
        val sb = StringBuilder()

        sb.appendLine("SELDADOR SCAN")
        sb.appendLine("=".repeat(60))
        // Coverage FIRST, before the number, and stated as a fact rather than a
        // caveat: the score is only meaningful next to it.
        sb.appendLine("checks run:    ${result.checksRun}")
        // With 8 checks not applicable and 4 unobservable this prints "(8 not written..., 4 this
        // machine...)". The total in front is result.checksSkipped, which is printed as given
        // rather than computed from the two list sizes.
        sb.appendLine(
            "not checkable: ${result.checksSkipped} (" +
                "${report.skippedDoesNotApply.size} not written for this kind of device, " +
                "${report.skippedUnobservable.size} this machine would not answer)",
        )
        sb.appendLine("score:         ${result.score}/100 (${result.grade})")
        sb.appendLine("")
        sb.appendLine("A score is deductions subtracted from 100, so it is only meaningful")
        sb.appendLine("alongside the coverage above. Many checks not performed means a high")
        sb.appendLine("score describes how little was read, not how safe the machine is.")
        sb.appendLine("")

        if (result.actionableFindings.isEmpty()) {
            sb.appendLine("FINDINGS: none among the checks that ran.")
        } else {
            sb.appendLine("FINDINGS (${result.actionableFindings.size}):")
            // Sorted by the declaration order of the severity enum. sortedBy is stable, so
            // findings of equal severity keep the scanner's order.
            result.actionableFindings
                .sortedBy { it.finding.severity.ordinal }
                .forEach { sf ->
                    val f = sf.finding
                    sb.appendLine("")
                    // Each entry shows the points that finding took off the score.
                    sb.appendLine("[${f.severity}] ${f.ruleId}  ${f.title}   (-${sf.deduction})")
                    sb.appendLine("  what:  ${f.detail}")
                    sb.appendLine("  fix:   ${f.remediation}")
                }
        }

        // These were NOT CHECKED. They are not passes.
        sb.appendLine("")
        // Printed even when the list is empty, so the header always appears.
        sb.appendLine("NOT CHECKED — the machine would not answer these. They are NOT passes:")
        report.skippedUnobservable.forEach { s ->
            sb.appendLine("  ${s.ruleId}  ${s.description}")
        }
        // Trailing blank line when this OS has a collector.
        if (collector != null) sb.appendLine("")

        return sb.toString()
    }

    // Collects fresh on every call, bypassing both cachedScan and history, and returns the facts
    // object's toString rather than a scored report.
    private fun factsText(): String {
        val collector = DesktopCollector.forCurrentOs()
            ?: error("this operating system is not one Seldador can inspect")
        val intel = DesktopIntel.load()

        // A collection with no desktop part throws through the standard error(), which toolsCall
        // reports as a failed result.
        val facts = collector.collect(intel.snapshot(java.time.LocalDate.now().toString()))
            .desktop ?: error("no desktop facts were produced")

        val sb = StringBuilder()
        // The nulls separate "could not ask" from "asked and the answer was no".
        sb.appendLine("SELDADOR FACTS — null means the machine would not answer, not 'no'.")
        sb.appendLine("=".repeat(60))
        // Breaks the toString text into indented lines at each ", ". A rendering like Facts(a=1,
        // b=null) becomes "Facts(a=1," followed by "  b=null)". A value whose own text contains ",
        // " is split as well.
        sb.append(facts.toString().replace(", ", ",\n  "))
        sb.appendLine("")
        return sb.toString()
    }

    private fun scriptText(): String {
        val sb = StringBuilder()
        sb.appendLine("The exact commands Seldador runs on this machine. Every one is a query;")
        sb.appendLine("nothing here changes a setting or writes a file.")
        sb.appendLine("=".repeat(60))
        // Only Windows has a single probe script to print; every other detected OS gets the
        // pointer text instead.
        when (DesktopCollector.detectOs()) {
            DesktopOs.WINDOWS -> sb.appendLine(WindowsProbe.SCRIPT)
            else ->
                sb.appendLine(
                    "The macOS and Linux collectors call individual command-line tools rather than " +
                        "one script; read MacCollector.kt / LinuxCollector.kt.",
                )
        }
        return sb.toString()
    }

    private fun coverageText(): String {
        // Uses the cached scan, running one if none exists, so the counts come from an actual run
        // on this machine.
        val report = report(false)
        val sb = StringBuilder()
        sb.appendLine("SELDADOR COVERAGE on this platform")
        sb.appendLine("=".repeat(60))
        sb.appendLine("Checks that ran:            ${report.result.checksRun}")
        sb.appendLine("Not written for this device: ${report.skippedDoesNotApply.size}")
        report.skippedDoesNotApply.forEach { sb.appendLine("   ${it.ruleId}  ${it.description}") }
        sb.appendLine("This machine would not say:  ${report.skippedUnobservable.size}")
        report.skippedUnobservable.forEach { sb.appendLine("   ${it.ruleId}  ${it.description}") }
        return sb.toString()
    }

    // ------------------------------------------------------------ wire helpers

    private fun content(text: String, error: Boolean) = Json.obj(
        "content" to Json.arr(listOf(Json.obj("type" to Json.str("text"), "text" to Json.str(text)))),
        "isError" to Json.bool(error),
    )

    // Every reply goes out in this envelope, including tool failures flagged inside content; only
    // protocol-level problems use error().
    private fun success(id: JsonValue, result: JsonValue) = Json.obj(
        "jsonrpc" to Json.str("2.0"),
        "id" to id,
        "result" to result,
    )

    // The JSON-RPC error envelope. run() uses it for parse, invalid-request and unknown-method
    // cases, and toolsCall uses it for a missing or unknown tool name.
    private fun error(id: JsonValue, code: Int, message: String) = Json.obj(
        "jsonrpc" to Json.str("2.0"),
        "id" to id,
        "error" to Json.obj("code" to Json.num(code), "message" to Json.str(message)),
    )
}
