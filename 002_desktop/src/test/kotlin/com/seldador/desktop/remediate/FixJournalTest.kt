/*
 * Appends fix entries to a temporary JSON-lines journal, reads them back, looks them up by id and
 * asks which entries can still be undone. The default journal sits beside the settings file.
 */
package com.seldador.desktop.remediate

import com.seldador.desktop.Settings
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FixJournalTest {

    private val t = Target("DSK-RMT-001", "Remote Desktop", mapOf("port" to "3389"), "RDP is on")

    @Test
    fun appendsReadsBackAndFindsWhatCanBeUndone() {
        assertEquals(File(Settings.file().parentFile, "fixes.jsonl"), FixJournal.file())
        val at = File(Files.createTempDirectory("seldador-journal").toFile(), "fixes.jsonl")
        // The two maps are the values before and after the fix, which an undo would need.
        val applied = FixJournal.append("rdp-off", t, Actor.USER, FixStatus.APPLIED, "Done",
            mapOf("fDenyTSConnections" to "0"), mapOf("fDenyTSConnections" to "1"), journal = at)
        val once = FixJournal.append("defender-update", t, Actor.AI, FixStatus.APPLIED, "Done", emptyMap(), emptyMap(), journal = at)
        // A line that is not JSON is appended so that all must skip it rather than fail.
        at.appendText("not json\n")

        assertEquals(listOf(applied, once), FixJournal.all(at))
        assertEquals(applied, FixJournal.find(applied.id, at))
        assertNull(FixJournal.find("nope", at))
        assertTrue(FixJournal.undoable(applied, at))
        assertFalse(FixJournal.undoable(once, at), "an irreversible fix is never undoable")

        // An UNDONE entry whose undoes field names applied.id makes that entry no longer undoable;
        // it is journaled as its own line, making three in all.
        FixJournal.append("rdp-off", t, Actor.USER, FixStatus.UNDONE, "Undone", emptyMap(), emptyMap(), undoes = applied.id, journal = at)
        assertFalse(FixJournal.undoable(applied, at), "an entry already undone")
        assertEquals(3, FixJournal.all(at).size)
    }
}
