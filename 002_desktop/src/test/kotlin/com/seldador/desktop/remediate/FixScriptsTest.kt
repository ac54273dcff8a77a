/*
 * Checks the PowerShell fix scripts in two ways. First it splits the catalogue printed by
 * --fix-scripts into blocks at a separator rule. Then it checks a script composed for one target,
 * and the parser that reads the key=value lines a script writes back.
 */
package com.seldador.desktop.remediate

import com.seldador.desktop.main
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FixScriptsTest {

    /** `--fix-scripts` prints the prelude, then each catalogue fix with its apply script and, when it can be undone, its undo script. */
    @Test
    fun `--fix-scripts prints every catalogue fix with its scripts`() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        // Standard output is swapped for a UTF-8 buffer and restored in finally, so a failing main
        // does not leave output redirected for later tests.
        System.setOut(PrintStream(out, true, Charsets.UTF_8))
        try { main(arrayOf("--fix-scripts")) } finally { System.setOut(saved) }
        val nl = System.lineSeparator()
        // The separator is a line of "# " and 76 equals signs; the first block holds the prelude,
        // and each later block holds one fix in catalogue order.
        val blocks = out.toString(Charsets.UTF_8).split("# " + "=".repeat(76) + nl)
        assertTrue(FixScripts.prelude.isNotBlank() && FixScripts.prelude.trimEnd() in blocks[0])
        assertEquals(FixCatalog.all.size, blocks.size - 1)
        for ((fix, block) in FixCatalog.all.zip(blocks.drop(1))) {
            assertTrue(block.startsWith("# ${fix.id}  (${fix.ruleId}"), block.lineSequence().first())
            // The apply script is the text between the apply and undo markers, or everything after
            // the apply marker when there is no undo section.
            val apply = block.substringAfter("# ---- apply$nl").substringBefore("# ---- undo$nl")
            assertTrue(apply.isNotBlank(), "no apply script for ${fix.id}")
            if (fix.reversible && fix.mode == FixMode.AUTOMATIC) {
                assertTrue(block.substringAfter("# ---- undo$nl", "").isNotBlank(), "no undo script for ${fix.id}")
            }
            // Each value the catalogue checks after a fix is one the script (or a prelude helper) reports.
            for (key in fix.assertion.keys) assertTrue(key in apply + FixScripts.prelude, "${fix.id} never reports $key")
        }
    }

    @Test
    fun composedScriptCarriesTheTargetAndItsOutputParses() {
        val fix = FixCatalog.byId("rdp-off")!!
        val t = Target("DSK-RMT-001", "Remote Desktop", mapOf("port" to "3389"), "RDP is on")
        val script = FixScripts.applyScript(fix, t)
        // The script opens with the target as a PowerShell hashtable literal, then an empty Before
        // table, with lines ending in CRLF.
        assertTrue(script.startsWith("\$Target = @{ RuleId = 'DSK-RMT-001'; Subject = 'Remote Desktop'; Evidence = @{ 'port' = '3389' } }\r\n\$Before = @{}\r\n"))
        assertTrue(FixScripts.prelude.trimEnd() in script)
        assertTrue("fDenyTSConnections" in script && "Write-Output 'result=ok'" in script)
        // A quote is doubled, a line break is refused before anything is built.
        assertTrue("'it''s'" in FixScripts.undoScript(fix, t, mapOf("fDenyTSConnections" to "it's")))
        assertFailsWith<IllegalArgumentException> { FixScripts.applyScript(fix, t.copy(subject = "a\nb")) }

        // A leading byte-order mark must be stripped and lines without '=' ignored. The before.
        // and after. prefixes fill separate maps, a note keeps everything after the first '=', and
        // the result value is taken as is.
        val out = FixScripts.parse(listOf("\uFEFFbefore.fDenyTSConnections=0", "noise", "after.fDenyTSConnections=1",
            "note=a=b", "note=c", "result=ok"))
        assertEquals("ok", out.result)
        assertEquals(mapOf("fDenyTSConnections" to "0"), out.before)
        assertEquals(mapOf("fDenyTSConnections" to "1"), out.after)
        assertEquals(listOf("a=b", "c"), out.notes)
    }
}
