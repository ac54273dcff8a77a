/*
 * Runs Remediator on a system other than Windows, with a runner that only records that it was
 * called. The test checks that no fixes are offered, that single and batch fixes are refused, that
 * the runner never runs and that nothing is journaled.
 */
package com.seldador.desktop.remediate

import com.seldador.desktop.Settings
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RemediatorTest {

    @Test
    fun offWindowsAFixIsRefusedAndNothingRuns() {
        // The test returns at once on Windows, where the refusal it checks does not occur.
        if (System.getProperty("os.name").orEmpty().lowercase().contains("win")) return
        val journal = File(Files.createTempDirectory("seldador-fix").toFile(), "fixes.jsonl")
        val fix = FixCatalog.byId("rdp-off")!!
        val t = Target("DSK-RMT-001", "Remote Desktop", emptyMap(), "RDP is on")
        var ran = false
        // The fake runner returns a successful result line, so any run that got through would look
        // like it succeeded.
        val runner: (String, Boolean, Long) -> FixRunner.Run = { _, _, _ -> ran = true; FixRunner.Run(listOf("result=ok")) }

        assertTrue(Remediator.fixesFor(t).isEmpty())
        val r = Remediator.apply(fix, t, Actor.USER, Settings(), journal, runner)
        assertEquals(FixStatus.REFUSED, r.status)
        assertEquals("Fixes are only available on Windows.", r.message)
        val batch = Remediator.applyBatch(listOf(fix to t), Settings(), journal, runner)
        assertEquals(listOf(FixStatus.REFUSED), batch.map { it.status })
        // An AI caller with AI fixes off hears that first, on any system.
        assertEquals(Remediator.AI_DISABLED_MESSAGE, Remediator.apply(fix, t, Actor.AI, Settings(), journal, runner).message)
        // Together with the missing journal file, this shows that every refusal happens before any
        // script runs or any entry is written.
        assertFalse(ran)
        assertFalse(journal.exists())
    }
}
