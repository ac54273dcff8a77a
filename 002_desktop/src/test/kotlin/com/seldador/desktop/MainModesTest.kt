/*
 * Runs main with each mode flag and reads what it prints. Before each test, user.home points at a
 * temporary folder; after it, the settings and history files are deleted and user.home is
 * restored. run swaps System.out for a buffer and splits the captured text into lines. The checks
 * compare the header lines with the detected OS, parse rows by regex and match them against
 * Shell.resolve, and compare the scan's printed check count with the history entry.
 */
package com.seldador.desktop

import com.seldador.desktop.collect.DesktopCollector
import com.seldador.desktop.collect.Shell
import com.seldador.desktop.history.ScanHistory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The command-line modes, run through [main] on this machine's real collection; the output is
 * checked only in its shape. The settings file is pointed at a temporary home unless the build
 * sets XDG_CONFIG_HOME to a folder of its own.
 */
class MainModesTest {
    @TempDir
    lateinit var home: File
    private var realHome: String? = null
    /**
     * A getter, so Settings.file() is asked afresh after user.home changes.
     */
    private val settingsFile get() = Settings.file()

    @BeforeEach
    fun pointSettingsAway() {
        realHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        // Fails early if the settings path lies outside the temporary home and XDG_CONFIG_HOME is
        // not set by the build.
        assertTrue(System.getenv("XDG_CONFIG_HOME") != null || settingsFile.startsWith(home), "settings at $settingsFile")
    }

    @AfterEach
    fun restore() {
        // Deleted before user.home is restored, so both paths still resolve where the test wrote
        // them; a missing file is no error.
        listOf(settingsFile, ScanHistory.file()).forEach { it.delete() }
        System.setProperty("user.home", realHome!!)
    }

    private fun run(vararg args: String): List<String> {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        // Restored in finally, so an exception from main does not leave System.out captured.
        try { main(arrayOf(*args)) } finally { System.setOut(saved) }
        // A final newline leaves an empty last element.
        return out.toString(Charsets.UTF_8).lines()
    }

    /**
     * Throws NullPointerException where the OS is not detected, failing the test.
     */
    private val os get() = DesktopCollector.detectOs()!!

    @Test
    fun `--probe prints every fact, null where the tool is missing`() {
        val lines = run("--probe")
        assertEquals("Seldador probe - ${os.displayName}", lines[0])
        // A letters-and-dots key, two or more spaces, then the value: "os.build   10.0" gives
        // ("os.build", "10.0").
        val facts = lines.mapNotNull { Regex("^([A-Za-z.]+) {2,}(.*)$").find(it)?.destructured?.let { (k, v) -> k to v } }.toMap()
        val expected = listOf(
            "os.build", "firewallEnabled", "secureBootEnabled", "automaticUpdatesEnabled", "sessionIsAdministrator",
            "lockOnWakeEnabled", "listeningPorts", "autoRunEntries", "diskEncrypted", "screenLock", "dnsServers", "proxy",
        )
        assertTrue(facts.keys.containsAll(expected), "missing: ${expected - facts.keys}")
        // Without mokutil, the secure boot fact must be printed as null.
        if (Shell.resolve("mokutil") == null) assertEquals("null", facts["secureBootEnabled"])
        assertTrue(lines.any { it.startsWith("A field printed as `null` was never read.") })
    }

    @Test
    fun `--tools lists each tool and where it resolved`() {
        val lines = run("--tools")
        // Rows indented by two spaces: "  mokutil   /usr/bin/mokutil" gives ("mokutil",
        // "/usr/bin/mokutil").
        val rows = lines.mapNotNull { Regex("^  (\\S+) +(.+)$").find(it)?.destructured?.let { (k, v) -> k to v } }
        assertTrue(rows.isNotEmpty())
        rows.forEach { (tool, where) -> assertEquals(Shell.resolve(tool) ?: "NOT RESOLVED - checks needing it report not checkable", where) }
        // For example, "2 of 9 did not resolve." must match the number of rows whose tool did not
        // resolve.
        assertTrue("${rows.count { Shell.resolve(it.first) == null }} of ${rows.size} did not resolve." in lines)
    }

    @Test
    fun `--script prints the note on a system other than Windows`() {
        val text = run("--script").joinToString("\n")
        assertTrue("read MacCollector.kt / LinuxCollector.kt" in text)
    }

    @Test
    fun `--scan collects, scores, prints, and with keepHistory appends one line to the history`() {
        // The temporary home starts empty, so the settings folder must be created.
        settingsFile.parentFile.mkdirs()
        settingsFile.writeText("keepHistory=true\n")
        val lines = run("--scan")
        assertEquals("Seldador scan - ${os.displayName}", lines[0])
        // Matches either "score 87/100 grade B" or a line starting "score" followed by NOT SHOWN.
        assertTrue(lines.any { Regex("^score +(\\d+/100 +grade \\w+|NOT SHOWN.*)$").matches(it) })
        val ran = lines.firstNotNullOf { Regex("^checks run +(\\d+)$").find(it)?.groupValues?.get(1)?.toInt() }
        // The history is expected in the same folder as the settings file.
        val history = File(settingsFile.parentFile, "history.jsonl")
        assertEquals(1, history.readLines().size)
        // The one history entry must record the same number of checks the output printed.
        assertEquals(ran, ScanHistory.all(history).single().checksRun)
    }
}
