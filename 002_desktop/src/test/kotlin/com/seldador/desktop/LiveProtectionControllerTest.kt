/*
 * Drives LiveProtectionController against real processes on a non-Windows machine, where the
 * process-list poller is used. The first test waits until process starts are counted. It then runs
 * a copy of /bin/sh named soffice.bin that starts a shell, waits for a LIVE-DOC-SHELL detection on
 * one of that copy's descendants, and checks that counting freezes after stop. The second test
 * stops at once and checks that nothing is ever counted. Every process started is kept in a list
 * and killed in finally.
 */
package com.seldador.desktop

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LiveProtectionControllerTest {

    @Test
    fun `started, it counts process starts and flags a shell a document app starts, and once stopped counts no more`(@TempDir dir: Path) {
        // This machine has no office suite, so its own shell is copied under LibreOffice's name.
        val office = File(dir.toFile(), "soffice.bin")
        // canonicalFile follows a /bin/sh symlink, so the real binary is copied, not the link.
        File("/bin/sh").canonicalFile.copyTo(office)
        office.setExecutable(true)
        val started = mutableListOf<Process>()
        val live = LiveProtectionController()
        try {
            live.start()
            // A new process counted shows the poller is past its first look at the machine; one
            // started before that look is part of it, so another is started until one counts.
            waitUntil { started += ProcessBuilder("sleep", "30").start(); live.counts.value.processes > 0 }
            assertEquals(false, live.elevated.value)
            assertEquals("Process list polling", live.providerName.value)

            val before = live.counts.value.processes
            // Each -c string ends in exit 0, so a shell that would replace itself with its last
            // command stays a separate process.
            val doc = ProcessBuilder(office.path, "-c", "sh -c 'sleep 30; exit 0'; exit 0").start().also { started += it }
            val hit = waitFor {
                // The descendants are the inner sh and its sleep; a detection counts only if its
                // pid is one of them.
                val shells = doc.descendants().map { it.pid() }.toList()
                live.detections.value.firstOrNull { it.detection.finding.ruleId == "LIVE-DOC-SHELL" && it.detection.pid in shells }
            }
            // At least two, because other processes on the machine may be counted too.
            assertTrue(live.counts.value.processes >= before + 2, "soffice.bin and its shell are counted")
            assertNull(hit.enforcement, "enforcement is off by default")

            live.stop()
            assertFalse(live.running.value)
            // Lets a poll that was already under way finish before the baseline count is taken.
            Thread.sleep(500)
            val after = live.counts.value.processes
            started += ProcessBuilder("sleep", "30").start()
            // One second is four of the poller's 250 ms rounds.
            Thread.sleep(1_000)
            assertEquals(after, live.counts.value.processes)
        } finally {
            live.stop()
            started.forEach { p -> p.descendants().forEach { it.destroyForcibly() }; p.destroyForcibly() }
        }
    }

    @Test
    fun `stopped before its setup has finished, it watches nothing`() {
        val live = LiveProtectionController()
        val started = mutableListOf<Process>()
        try {
            live.start()
            live.stop()
            // Long enough for any setup still in flight to have finished.
            Thread.sleep(2_000)
            repeat(3) { started += ProcessBuilder("sleep", "30").start(); Thread.sleep(500) }
            assertFalse(live.running.value)
            assertEquals(0, live.counts.value.processes)
        } finally {
            live.stop()
            started.forEach { it.destroyForcibly() }
        }
    }

    /**
     * Returns the probe's first non-null value; once timeoutMs has passed, check throws
     * IllegalStateException instead of pausing again.
     */
    private fun <T : Any> waitFor(timeoutMs: Long = 20_000, pauseMs: Long = 50, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "not seen within $timeoutMs ms" }
            Thread.sleep(pauseMs)
        }
    }

    /**
     * The 300 ms pause means fewer sleep processes are started per wait.
     */
    private fun waitUntil(probe: () -> Boolean) = waitFor(pauseMs = 300) { if (probe()) Unit else null }
}
