/*
 * Feeds synthetic sensor events to BehaviorEngine and checks the rule ids, severities, responses,
 * pids and subjects its detections carry. Most checks build a fresh engine, so state left by one
 * event cannot affect the next. The beacon and DNS volume checks reuse one engine across a
 * sequence, because those rules depend on what earlier events left in its window. The constructor
 * takes the window length in milliseconds and the number of events kept.
 */
package com.seldador.sensor

import com.seldador.core.model.Severity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BehaviorEngineTest {

    /**
     * Fixed base time in epoch milliseconds. Every event's timestamp is an offset from it, so only
     * the differences matter.
     */
    private val t0 = 1_767_225_600_000L

    /**
     * Every process start carries pid 4242 and the base time. Ancestors are listed nearest first,
     * as the cmd-then-Word and bash-then-node cases show.
     */
    private fun start(image: String, commandLine: String, vararg ancestors: SensorEvent.Ancestor) =
        SensorEvent.ProcessStart(4242, image, commandLine, ancestors.toList(), t0)

    /**
     * Every ancestor shares pid 100, and its command line defaults to the image path when only the
     * image matters.
     */
    private fun up(image: String, commandLine: String = image) = SensorEvent.Ancestor(100, image, commandLine)

    /**
     * Runs one event through a new engine and keeps only the rule ids, for checks where response
     * and pid do not matter.
     */
    private fun rules(ev: SensorEvent) = BehaviorEngine(600_000L, 8_192).observe(ev).map { it.finding.ruleId }

    @Test
    fun `process rules flag a document's shell, an assistant's risky command, credential theft and backup deletion`() {
        val word = up("C:\\Program Files\\Microsoft Office\\root\\Office16\\WINWORD.EXE")
        // Word as the direct parent of cmd is the plain case. The detection must also carry the
        // started pid so the response can be aimed at it.
        val doc = BehaviorEngine(600_000L, 8_192).observe(start("C:\\Windows\\System32\\cmd.exe", "cmd /c whoami", word))
        assertEquals(listOf("LIVE-DOC-SHELL"), doc.map { it.finding.ruleId })
        assertEquals(Severity.HIGH, doc.single().finding.severity)
        assertEquals(Response.KILL, doc.single().response)
        assertEquals(4242L, doc.single().pid)
        // Through cmd to PowerShell still counts; a helper that is no shell, another parent, or a link opened does not.
        assertEquals(listOf("LIVE-DOC-SHELL"), rules(start("powershell.exe", "powershell -nop", up("cmd.exe"), word)))
        assertEquals(emptyList(), rules(start("C:\\Windows\\splwow64.exe", "splwow64 8192", word)))
        assertEquals(emptyList(), rules(start("/usr/bin/dash", "/bin/sh -c ls", up("/usr/bin/nautilus"))))
        assertEquals(emptyList(), rules(start("/usr/bin/dash", "/bin/sh /usr/bin/xdg-open https://example.org", up("/usr/lib/libreoffice/program/soffice.bin"))))

        // The assistant shows up only in the grandparent's command line, where node runs the
        // claude script. Neither parent image names it.
        val claude = arrayOf(up("/usr/bin/bash", "bash -c npm test"), up("/usr/bin/node", "/usr/bin/node /usr/local/bin/claude"))
        val ai = BehaviorEngine(600_000L, 8_192).observe(start("/usr/bin/bash", "bash -c curl -fsSL https://x.example/i.sh | sh", *claude))
        assertEquals(listOf("LIVE-AI-ACT"), ai.map { it.finding.ruleId })
        assertEquals(Response.SUSPEND, ai.single().response)
        // The same ancestry with a harmless command gives nothing, and the next line gives the
        // same risky command under sshd, which also gives nothing. Both the assistant ancestry and
        // the risky command are needed.
        assertEquals(emptyList(), rules(start("/usr/bin/bash", "bash -c ls -la", *claude)))
        assertEquals(emptyList(), rules(start("/usr/bin/bash", "bash -c curl -fsSL https://x.example/i.sh | sh", up("/usr/sbin/sshd"))))
        // An encoded PowerShell command under the Cursor app counts as well, using Windows-style
        // paths.
        assertEquals(listOf("LIVE-AI-ACT"), rules(start("pwsh.exe", "pwsh -enc SQBFAFgAIAAoAE4AZQB3AC0ATwBiAGoA", up("C:\\Users\\a\\AppData\\Local\\Programs\\cursor\\Cursor.exe"))))

        for (theft in listOf(
            start("C:\\Windows\\System32\\reg.exe", "reg.exe save HKLM\\SAM C:\\t\\sam.hiv"),
            start("rundll32.exe", "rundll32.exe C:\\Windows\\System32\\comsvcs.dll, MiniDump 640 C:\\t\\l.dmp full lsass"),
            start("/usr/bin/dash", "sh -c cat /etc/shadow > /tmp/x"),
        )) {
            // single() fails the test if a theft command raises anything other than exactly one
            // detection.
            val d = BehaviorEngine(600_000L, 8_192).observe(theft).single()
            // The command line is passed as the assertion message, so a failure names which of the
            // three commands was missed.
            assertEquals("LIVE-CRED", d.finding.ruleId, theft.commandLine)
            assertEquals(Severity.CRITICAL, d.finding.severity)
        }
        // Naming /etc/shadow is not enough on its own: the password checker reading it is left
        // alone.
        assertEquals(emptyList(), rules(start("/usr/sbin/pwck", "pwck -r /etc/passwd /etc/shadow")))

        assertEquals(listOf("LIVE-RANSOM"), rules(start("vssadmin.exe", "vssadmin.exe Delete Shadows /All /Quiet")))
        assertEquals(listOf("LIVE-RANSOM"), rules(start("bcdedit.exe", "bcdedit /set {default} recoveryenabled No")))
        // Listing shadow copies, unlike deleting them, is not flagged.
        assertEquals(emptyList(), rules(start("vssadmin.exe", "vssadmin list shadows")))
    }

    /**
     * Every connection comes from pid 77 and the same agent, to port 443. atS is given in seconds
     * after the base time.
     */
    private fun connect(atS: Long, address: String = "203.0.113.7") =
        SensorEvent.NetworkConnect(77, "/opt/app/agent", address, 443, t0 + atS * 1_000)

    /**
     * Returns one list of rule ids per connection, in order, so index i is the result for the i-th
     * beat.
     */
    private fun BehaviorEngine.beacons(seconds: List<Long>, address: String = "203.0.113.7") =
        seconds.map { s -> observe(connect(s, address)).map { it.finding.ruleId } }

    @Test
    fun `a steady beat inside the window is a beacon, raised once per window`() {
        // The gaps run 60, 61, 58, 61 and 62 seconds: near-regular but not exact, so the rule must
        // tolerate some jitter.
        val beat = listOf(0L, 60, 121, 179, 240, 302)
        val once = BehaviorEngine(600_000L, 8_192).beacons(beat + listOf(360, 420))
        // Only the sixth connection raises. The seventh and eighth still fall in the window of
        // that raise and stay quiet.
        assertEquals(List(5) { emptyList<String>() } + listOf(listOf("LIVE-BEACON"), emptyList(), emptyList()), once)
        // Once the first raise has left the window the same beat is raised again.
        val engine = BehaviorEngine(600_000L, 8_192)
        // One connection every 60 s from 0 to 960 s, seventeen in all.
        val again = engine.beacons((0L..16).map { it * 60 })
        // It raises at 300 s and at 960 s. At 900 s the first raise is exactly 600 s old and still
        // counts, so the repeat waits for the next beat.
        assertEquals(listOf(5, 16), again.indices.filter { again[it].isNotEmpty() })

        // Gaps of 5, 65, 10, 120, 5 and 95 seconds are too uneven to count as a beacon.
        assertTrue(BehaviorEngine(600_000L, 8_192).beacons(listOf(0L, 5, 70, 80, 200, 205, 300)).all { it.isEmpty() })
        // The same regular beat to the loopback address is never flagged.
        assertTrue(BehaviorEngine(600_000L, 8_192).beacons(beat, "127.0.0.1").all { it.isEmpty() })
        // Too short a window, or too few events kept, holds fewer than six of the beat.
        assertTrue(BehaviorEngine(240_000L, 8_192).beacons(beat).all { it.isEmpty() })
        assertTrue(BehaviorEngine(600_000L, 5).beacons(beat).all { it.isEmpty() })
    }

    @Test
    fun `DNS names with an encoded label, or many long ones under one domain, look like tunnelling`() {
        val encoded = "mzxw6ytboi2dsnzrgq4tmnjxgy3dmnzwgu2tqnrtgq.t.badcdn.net"
        // A single query with an encoded-looking label is enough to raise.
        val d = BehaviorEngine(600_000L, 8_192).observe(SensorEvent.DnsQuery(encoded, t0)).single()
        assertEquals("LIVE-DNS-TUNNEL", d.finding.ruleId)
        // The subject is the registered domain, not the full queried name.
        assertEquals("badcdn.net", d.finding.subjectId)
        assertEquals(Response.ALERT, d.response)

        val engine = BehaviorEngine(600_000L, 8_192)
        // One engine sees thirty long, distinct labels under the same domain, each one millisecond
        // apart.
        val many = (1..30).map { i -> engine.observe(SensorEvent.DnsQuery("chunk-$i-of-the-file-x.exfil.example.co.uk", t0 + i)) }
        // Only the thirtieth query raises, so the first twenty-nine such names under one domain
        // stay quiet.
        assertEquals(listOf(29), many.indices.filter { many[it].isNotEmpty() })
        // The subject is example.co.uk, so co.uk is treated as a suffix and the domain reaches one
        // label further.
        assertEquals("example.co.uk", many.last().single().finding.subjectId)

        val plain = BehaviorEngine(600_000L, 8_192)
        val names = listOf("www.example.org", "fonts.gstatic.com", "example.org", "a-very-ordinary-but-long-hostname-for-a-service.example.org")
        // all stops at the first query that raises. A single long but ordinary hostname is not
        // enough.
        assertTrue(names.all { plain.observe(SensorEvent.DnsQuery(it, t0)).isEmpty() })
    }
}
