package com.seldador.desktop.remediate

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FixScriptsTest {

    /** What `--fix-scripts` prints: the prelude, then every catalogue fix with its scripts. */
    @Test
    fun everyCatalogueFixHasItsScripts() {
        assertTrue(FixScripts.prelude.isNotBlank())
        for (fix in FixCatalog.all) {
            val apply = FixScripts.resource("${fix.script}.apply.ps1").orEmpty()
            assertTrue(apply.isNotBlank(), "no apply script for ${fix.id}")
            if (fix.reversible && fix.mode == FixMode.AUTOMATIC) {
                assertTrue(FixScripts.resource("${fix.script}.undo.ps1").orEmpty().isNotBlank(), "no undo script for ${fix.id}")
            }
            // Each value the catalogue checks after a fix is one the script (or a prelude helper) reports.
            for (key in fix.verify.keys) assertTrue(key in apply + FixScripts.prelude, "${fix.id} never reports $key")
        }
    }

    @Test
    fun composedScriptCarriesTheTargetAndItsOutputParses() {
        val fix = FixCatalog.byId("rdp-off")!!
        val t = Target("DSK-RMT-001", "Remote Desktop", mapOf("port" to "3389"), "RDP is on")
        val script = FixScripts.applyScript(fix, t)
        assertTrue(script.startsWith("\$Target = @{ RuleId = 'DSK-RMT-001'; Subject = 'Remote Desktop'; Evidence = @{ 'port' = '3389' } }\r\n\$Before = @{}\r\n"))
        assertTrue(FixScripts.prelude.trimEnd() in script)
        assertTrue("fDenyTSConnections" in script && "Write-Output 'result=ok'" in script)
        // A quote is doubled, a line break is refused before anything is built.
        assertTrue("'it''s'" in FixScripts.undoScript(fix, t, mapOf("fDenyTSConnections" to "it's")))
        assertFailsWith<IllegalArgumentException> { FixScripts.applyScript(fix, t.copy(subject = "a\nb")) }

        val out = FixScripts.parse(listOf("\uFEFFbefore.fDenyTSConnections=0", "noise", "after.fDenyTSConnections=1",
            "note=a=b", "note=c", "result=ok"))
        assertEquals("ok", out.result)
        assertEquals(mapOf("fDenyTSConnections" to "0"), out.before)
        assertEquals(mapOf("fDenyTSConnections" to "1"), out.after)
        assertEquals(listOf("a=b", "c"), out.notes)
    }
}
