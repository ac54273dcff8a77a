/*
 * Runs McpServer over a string reader and writer, feeding newline-separated JSON-RPC requests and
 * parsing each non-empty output line back into a JsonValue. Before each test, user.home points at
 * a temp folder and the history file is deleted. After each test it is deleted again and the home
 * restored, so scans with history on leave no real history behind. The tests cover the handshake
 * and error codes, read-only tools answered from a live scan of this machine, scan history,
 * capture review and the fix tools' refusals.
 */
package com.seldador.desktop.mcp

import com.seldador.core.SeldadorScanner
import com.seldador.core.json.Json
import com.seldador.core.json.JsonValue
import com.seldador.core.model.DesktopOs
import com.seldador.desktop.Settings
import com.seldador.desktop.collect.DesktopCollector
import com.seldador.desktop.collect.DesktopIntel
import com.seldador.desktop.collect.WindowsProbe
import com.seldador.desktop.history.ScanHistory
import com.seldador.desktop.remediate.Actor
import com.seldador.desktop.remediate.FixJournal
import com.seldador.desktop.remediate.FixStatus
import com.seldador.desktop.remediate.Target
import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Drives the server as a client would, one JSON line in and one out. Settings are given in memory
 * and the journal is a temp file; the history file follows the settings folder, which the build
 * points at its own directory (XDG_CONFIG_HOME) and this test at a temp home.
 */
class McpServerTest {

    /**
     * Temp folder created per test instance; it holds the journal and capture files and serves as
     * user.home while a test runs.
     */
    private val tmp = Files.createTempDirectory("seldador-mcp").toFile()
    private val journal = File(tmp, "fixes.jsonl")
    /**
     * Saved before isolate changes it, so restore can put the real home back.
     */
    private val home = System.getProperty("user.home")

    @BeforeTest
    fun isolate() {
        System.setProperty("user.home", tmp.path)
        val history = ScanHistory.file()
        // The guard throws before anything is deleted unless the history file lies under the temp
        // home or on a path containing test-config, so a test can never delete a user's real
        // history.
        check(history.startsWith(tmp) || "test-config" in history.path) { "history would go to $history" }
        history.delete()
    }

    @AfterTest
    fun restore() {
        ScanHistory.file().delete()
        System.setProperty("user.home", home)
        tmp.deleteRecursively()
    }

    private fun serve(settings: Settings, vararg requests: String): List<JsonValue> {
        val out = StringWriter()
        // All requests become one stream and run returns once every line has been read. Settings
        // come from a lambda returning the given value, and fixes journal to the temp file rather
        // than the default one.
        McpServer(BufferedReader(StringReader(requests.joinToString("\n"))), out, { settings }, journal).run()
        // Blank output lines are dropped, and every remaining line must parse, or the !! throws.
        return out.toString().lines().filter { it.isNotEmpty() }.map { Json.parseOrNull(it)!! }
    }

    private fun call(id: Int, tool: String, args: String = "{}") =
        """{"jsonrpc":"2.0","id":$id,"method":"tools/call","params":{"name":"$tool","arguments":$args}}"""

    /**
     * Reads the text of the first content item in a tools/call result; isError reads the result's
     * own flag, so a tool failure arrives as a result rather than as a JSON-RPC error.
     */
    private fun text(reply: JsonValue) = reply["result"]!!["content"]!!.asArray!![0]["text"]!!.asString!!
    private fun isError(reply: JsonValue) = reply["result"]!!["isError"]!!.asBool!!

    @Test
    fun initializeListAndPingAnswerAndNotificationsGetNoReply() {
        val r = serve(
            Settings(),
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-03-26"}}""",
            """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
            """{"jsonrpc":"2.0","id":2,"method":"initialize","params":{"protocolVersion":"2023-01-01"}}""",
            """{"jsonrpc":"2.0","id":3,"method":"tools/list"}""",
            """{"jsonrpc":"2.0","method":"ping"}""",
            "",
            """{"jsonrpc":"2.0","id":null,"method":"ping"}""",
        )
        // Seven input lines give four replies: the notification, the ping without an id and the
        // blank line get none, while the ping with an explicit null id is answered and its id
        // reads as null.
        assertEquals(listOf(1, 2, 3, null), r.map { it["id"]!!.asInt })
        assertEquals("2025-03-26", r[0]["result"]!!["protocolVersion"]!!.asString)
        assertEquals("seldador", r[0]["result"]!!["serverInfo"]!!["name"]!!.asString)
        // A requested protocol version the server does not accept is answered with the server's
        // own version instead of the one asked for.
        assertEquals("2024-11-05", r[1]["result"]!!["protocolVersion"]!!.asString)
        val tools = r[2]["result"]!!["tools"]!!.asArray!!.map { it["name"]!!.asString!! }
        // The exact count means adding or removing a tool requires updating this number.
        assertEquals(13, tools.size)
        assertTrue("seldador_fix_undo" in tools && "seldador_netlog" in tools)
        assertEquals(JsonValue.Null, r[3]["id"])
        // Ping answers with an empty object as its result.
        assertEquals(Json.obj(), r[3]["result"])
    }

    @Test
    fun errorRepliesCarryTheJsonRpcCodes() {
        val r = serve(
            Settings(),
            "not json",
            """{"jsonrpc":"2.0","id":1}""",
            """{"jsonrpc":"2.0","id":2,"method":"nope"}""",
            """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{}}""",
            """{"jsonrpc":"2.0","id":"four","method":"tools/call","params":{"name":"bogus"}}""",
        )
        // Each pair is the reply id written back as JSON, or null when the id was JSON null,
        // followed by the error code and message. Unparsable input has no id to echo, and a string
        // id keeps its quotes, which tells it apart from a number.
        assertEquals(
            listOf(
                null to (-32700 to "Parse error"),
                "1" to (-32600 to "Invalid request: no method"),
                "2" to (-32601 to "Unknown method: nope"),
                "3" to (-32602 to "Missing tool name"),
                "\"four\"" to (-32602 to "Unknown tool: bogus"),
            ),
            r.map {
                val id = it["id"]!!.takeIf { v -> v != JsonValue.Null }?.let(Json::write)
                id to (it["error"]!!["code"]!!.asInt!! to it["error"]!!["message"]!!.asString!!)
            },
        )
    }

    @Test
    fun scanCoverageFactsAndProbeScriptAnswerFromThisMachine() {
        // The test runs its own scan of this machine with today's date, and the server's replies
        // must agree with its check count and its list of skipped rules.
        val own = SeldadorScanner().scan(
            DesktopCollector.forCurrentOs()!!.collect(DesktopIntel.load().snapshot(LocalDate.now().toString())),
        )
        val r = serve(
            Settings(keepHistory = false),
            call(1, "seldador_coverage"),
            call(2, "seldador_scan"),
            call(3, "seldador_facts"),
            call(4, "seldador_probe_script"),
        )
        assertFalse(r.any(::isError))
        // Destructuring takes the four texts in request order, so the calls must stay in this
        // order.
        val (coverage, scan, facts, script) = r.map(::text)
        assertTrue(coverage.contains("Checks that ran:            ${own.result.checksRun}\n"), coverage)
        assertTrue(scan.startsWith("SELDADOR SCAN"), scan)
        assertTrue(scan.contains("checks run:    ${own.result.checksRun}\n"), scan)
        // Every rule skipped as unobservable must be listed in the scan text with its id and
        // description, each indented by two spaces.
        own.skippedUnobservable.forEach { assertTrue(scan.contains("  ${it.ruleId}  ${it.description}\n")) }
        assertTrue(facts.contains("DesktopFacts(os=${DesktopCollector.detectOs()},\n"), facts)
        // The probe-script tool returns the Windows probe script on Windows, and on other systems
        // a note that the collectors call separate tools.
        if (DesktopCollector.detectOs() == DesktopOs.WINDOWS) assertTrue(script.contains(WindowsProbe.SCRIPT))
        else assertTrue(script.contains("collectors call individual command-line tools"), script)
        // With keepHistory false, neither scan call may have created the history file.
        assertFalse(ScanHistory.file().exists(), "history is off")
    }

    @Test
    fun historySearchAndChangesReadTheScansRecorded() {
        // The calls run in order against one server: history and changes before any scan, a scan,
        // changes, a refreshed scan, then history, changes and three searches that see both
        // recorded scans.
        val r = serve(
            Settings(keepHistory = true),
            call(1, "seldador_history"),
            call(2, "seldador_scan"),
            call(3, "seldador_changes"),
            call(4, "seldador_scan", """{"refresh":true}"""),
            call(5, "seldador_history"),
            call(6, "seldador_changes"),
            call(7, "seldador_search"),
            call(8, "seldador_search", """{"since":"not a date"}"""),
            call(9, "seldador_search", """{"since":"2999-01-01"}"""),
        )
        val t = r.map(::text)
        assertTrue(t[0].startsWith("No scan history is recorded"), t[0])
        assertTrue(t[2].contains("Only one scan is on record"), t[2])
        assertTrue(t[4].startsWith("SELDADOR SCAN HISTORY  (2 recorded)"), t[4])
        assertTrue(t[5].contains("\nfrom ") && t[5].contains("RESOLVED ("), t[5])
        // A since value that does not parse must give the same text as no filter at all, while a
        // date far in the future matches nothing.
        assertEquals(t[6], t[7], "a date that does not parse is no filter")
        assertTrue(t[8].startsWith("No stored finding matches"), t[8])
        // Each of the two scan calls recorded exactly one snapshot.
        assertEquals(2, ScanHistory.all().size)
    }

    @Test
    fun netlogReviewsTheCaptureAtPath() {
        // Writes a two-packet capture as quoted CSV with the usual packet-list columns: number,
        // time, source, destination, protocol, length and info.
        val csv = File(tmp, "capture.csv").apply {
            writeText(
                "\"No.\",\"Time\",\"Source\",\"Destination\",\"Protocol\",\"Length\",\"Info\"\n" +
                    "\"1\",\"0.0\",\"192.168.1.10\",\"192.168.1.1\",\"DNS\",\"74\",\"Standard query 0x1a2b A example.com\"\n" +
                    "\"2\",\"0.5\",\"192.168.1.10\",\"93.184.216.34\",\"HTTP\",\"300\",\"GET / HTTP/1.1\"\n",
            )
        }
        val r = serve(
            Settings(),
            call(1, "seldador_netlog", """{"path":${Json.write(Json.str(csv.path))}}"""),
            call(2, "seldador_netlog"),
            call(3, "seldador_netlog", """{"path":${Json.write(Json.str(tmp.path))}}"""),
        )
        assertFalse(r.any(::isError))
        val (review, noPath, notFile) = r.map(::text)
        assertTrue(review.contains("2 packets") && review.contains("example.com"), review)
        // Packets are expected to be counted per protocol together with the remote address, here
        // one HTTP packet to the web server.
        assertTrue(review.contains("HTTP  1 packets  with 93.184.216.34"), review)
        assertTrue(noPath.startsWith("Provide 'path'"), noPath)
        // The third call passed the temp directory itself, and a path that is not a regular file
        // is reported as no such file rather than as a tool error.
        assertTrue(notFile.startsWith("No such file: ${tmp.path}"), notFile)
    }

    @Test
    fun fixesPreviewAndLogNameOnlyWhatFitsThisScanAndJournal() {
        // Journals one user-applied fix beforehand so the fix log has an entry to show; the
        // entry's generated id must then appear in the log line.
        val applied = FixJournal.append(
            "rdp-off", Target("DSK-RMT-001", "rdp", emptyMap(), "Remote Desktop is on"), Actor.USER,
            FixStatus.APPLIED, "Remote Desktop turned off", emptyMap(), emptyMap(), journal = journal,
        )
        val r = serve(
            Settings(),
            call(1, "seldador_fixes"),
            call(2, "seldador_fix_preview", """{"fix":"nope","finding":"X#y"}"""),
            call(3, "seldador_fix_preview", """{"fix":"smb1-off","finding":"NO-SUCH-001#x"}"""),
            call(4, "seldador_fix_log"),
        )
        val t = r.map(::text)
        assertTrue(t[0].startsWith("AI-applied fixes: NOT allowed."), t[0])
        // Listing fixes and reading the log succeed, while previews naming an unknown fix, or a
        // finding missing from the current scan, come back flagged as tool errors.
        assertEquals(listOf(false, true, true, false), r.map(::isError))
        assertTrue(t[1].contains("no fix called nope"), t[1])
        assertTrue(t[2].contains("no finding NO-SUCH-001#x in the current scan"), t[2])
        assertTrue(t[3].contains("[${applied.id}]  APPLIED  rdp-off  on DSK-RMT-001#rdp  by user"), t[3])
    }

    @Test
    fun applyAndUndoRefuseUntilAiFixesAreAllowed() {
        // The same four requests go to two servers: with AI fixes off, every call is refused with
        // the same message before its arguments are checked; with them on, each call reaches its
        // argument or lookup error.
        val requests = arrayOf(
            call(1, "seldador_fix_apply", """{"fix":"smb1-off","finding":"NO-SUCH-001#x"}"""),
            call(2, "seldador_fix_undo", """{"entry":"deadbeef"}"""),
            call(3, "seldador_fix_apply", """{"finding":"NO-SUCH-001#x"}"""),
            call(4, "seldador_fix_undo"),
        )
        val off = serve(Settings(allowAiFixes = false), *requests)
        assertTrue(off.all { isError(it) && text(it).contains("switched off") }, off.toString())

        val on = serve(Settings(allowAiFixes = true), *requests).map(::text)
        assertEquals("Seldador could not do that: no finding NO-SUCH-001#x in the current scan; call seldador_fixes.", on[0])
        // An unknown entry id is answered by the undo path with a REFUSED line, not with the
        // generic could-not-do-that message.
        assertEquals("REFUSED: No fix with id deadbeef in the log.\n", on[1])
        assertEquals("Seldador could not do that: 'fix' is required.", on[2])
        assertEquals("Seldador could not do that: 'entry' is required.", on[3])
        // None of the eight calls, refusals included, wrote to the journal.
        assertFalse(journal.exists(), "nothing was journaled")
    }
}
