/*
 * Runs each startup and process rule through RuleCase, then checks that an entry launched through
 * a system tool yields one INFO finding. All entries share one Run key, and each entry's path is
 * built from its name, so the evidence can pin location and kind.
 */
package com.seldador.core.rules

import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.ProcessImage
import com.seldador.core.model.Severity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class StartupRulesTest {
    private val runKey = """HKCU:\Software\Microsoft\Windows\CurrentVersion\Run"""
    /**
     * The arguments are, in order: name, location, path, signature state, kind, tool flag and
     * internet origin. A null signature, internet or tool value leaves that fact unknown.
     */
    private fun entry(name: String, signed: Boolean?, internet: Boolean? = false, tool: Boolean? = false) =
        AutoRunEntry(name, runKey, "C:\\x\\$name.exe", signed, "Run", tool, internet)
    private fun proc(name: String, path: String, sig: String?, masq: String? = null) = ProcessImage(name, path, sig, masq)
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest. The malware-hash rule uses it as
     * the subject id.
     */
    private val hash = "a".repeat(64)

    @Test
    fun `each startup rule passes, fails with the subjects and evidence the fixes read, and is not checkable without its fact`() {
        // An entry the collector could not examine (null signature) is never accused.
        val unknownOnly = win { copy(autoRunEntries = listOf(entry("helper", null, null, null))) }
        // The unsigned rule flags tool but not dl, which the downloaded-unsigned rule reports
        // instead. Masquerading findings are keyed by full path. Unsigned user-folder processes
        // come as one finding whose count covers both NotSigned and HashMismatch. The hash rule is
        // not checkable without a passing self-test, even when a match is present.
        listOf(
            RuleCase(
                StartupRules.UnsignedStartupEntries, unknownOnly,
                win { copy(autoRunEntries = listOf(entry("OneDrive", true), entry("helper", null, null, null))) },
                win { copy(autoRunEntries = listOf(entry("tool", false), entry("dl", false, internet = true), entry("OneDrive", true))) },
                mapOf("tool" to mapOf("location" to runKey)),
            ),
            RuleCase(
                StartupRules.DownloadedUnsignedStartup, unknownOnly,
                win { copy(autoRunEntries = listOf(entry("tool", false))) },
                win { copy(autoRunEntries = listOf(entry("dl", false, internet = true))) },
                mapOf("dl" to mapOf("location" to runKey, "kind" to "Run")),
            ),
            RuleCase(
                StartupRules.MasqueradingProcesses, win(),
                win { copy(runningProcesses = listOf(proc("svchost", """C:\Windows\System32\svchost.exe""", null))) },
                win { copy(runningProcesses = listOf(proc("svchost", """C:\Users\me\AppData\svchost.exe""", "NotSigned", "svchost"))) },
                mapOf("""C:\Users\me\AppData\svchost.exe""" to mapOf("path" to """C:\Users\me\AppData\svchost.exe""")),
            ),
            RuleCase(
                StartupRules.UnsignedUserFolderProcesses, win { copy(runningProcesses = listOf(proc("a", "C:\\u\\a.exe", null))) },
                win { copy(runningProcesses = listOf(proc("a", "C:\\u\\a.exe", "Valid"))) },
                win { copy(runningProcesses = listOf(proc("a", "C:\\u\\a.exe", "NotSigned"), proc("b", "C:\\u\\b.exe", "HashMismatch"))) },
                mapOf("" to mapOf("count" to "2")),
            ),
            // Without a working hash self-test, "nothing matched" would mean nothing.
            RuleCase(
                StartupRules.KnownMalwareHash,
                win { copy(hashSelfTestOk = false, autoRunEntries = listOf(entry("x", true).copy(sha256 = hash, matchesKnownMalware = true))) },
                win { copy(hashSelfTestOk = true, autoRunEntries = listOf(entry("x", true).copy(sha256 = hash, matchesKnownMalware = false))) },
                win { copy(hashSelfTestOk = true, runningProcesses = listOf(ProcessImage("x", "C:\\x.exe", sha256 = hash, matchesKnownMalware = true))) },
                mapOf(hash to mapOf("sha256" to hash, "where" to "C:\\x.exe")),
            ),
        ).forEach { it.verify() }

        // A startup entry launched through a system tool is an advisory note that costs nothing.
        val viaTool = win { copy(autoRunEntries = listOf(entry("updater", true, tool = true))) }
        // single() fails the test if the entry yields more or fewer than one finding.
        val f = assertIs<RuleOutcome.Fail>(StartupRules.UnsignedStartupEntries.check(viaTool)).findings.single()
        assertEquals(Severity.INFO to "updater", f.severity to f.subjectId)
    }
}
