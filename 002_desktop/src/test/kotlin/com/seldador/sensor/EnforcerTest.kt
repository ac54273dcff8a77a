/*
 * Runs Enforcer.enforce against real child processes to check each outcome it reports. STOPPED is
 * expected for a flagged program it can act on, and NOT_ENFORCED for detections that call for no
 * action. PROTECTED covers the test's own process, its parent, pid 1 and a program named like a
 * system service. GONE is expected when the pid no longer runs the named image. The tests start
 * sleep and sh, so they need a Unix-like host.
 */
package com.seldador.sensor

import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class EnforcerTest {

    /**
     * Builds a detection with a fixed finding, HIGH and KILL by default. Tests lower the severity
     * or the response to reach the cases that are left alone.
     */
    private fun flagged(pid: Long?, image: String?, severity: Severity = Severity.HIGH, response: Response = Response.KILL) =
        Detection(Finding("LIVE-TEST", Category.DEVICE_INTEGRITY, severity, "t", "d", "r"), response, pid, image)

    @Test
    fun `stops a flagged process and names it`() {
        val p = ProcessBuilder("sleep", "30").start()
        try {
            // The image is read from the running process itself, so the detection names the
            // program that pid actually runs.
            val image = p.info().command().get()
            // Even with a SUSPEND response, the expected outcome is STOPPED and the process must
            // no longer be alive.
            val r = Enforcer.enforce(flagged(p.pid(), image, response = Response.SUSPEND))
            assertEquals(EnforcementOutcome.STOPPED, r.outcome)
            // The detail names the program by file name plus pid, not by its full path.
            assertEquals("sleep (pid ${p.pid()})", r.detail)
            assertFalse(p.isAlive)
        } finally {
            // destroyForcibly in finally keeps the sleep from outliving a failed assertion.
            p.destroyForcibly()
        }
    }

    @Test
    fun `leaves alone warnings, Seldador, system processes and a pid that is no longer the flagged program`(@TempDir dir: Path) {
        // Copying the shell under a name that starts with systemd gives a process the enforcer is
        // expected to treat as a system program.
        val system = File(dir.toFile(), "systemd-sensor-test")
        File("/bin/sh").canonicalFile.copyTo(system)
        system.setExecutable(true)
        // The trailing exit 0 leaves the shell work to do after sleep, so it stays the program
        // running under its pid.
        val sys = ProcessBuilder(system.path, "-c", "sleep 30; exit 0").start()
        val other = ProcessBuilder("sleep", "30").start()
        try {
            val self = ProcessHandle.current()
            fun outcome(d: Detection) = Enforcer.enforce(d).outcome
            // An ALERT response, a MEDIUM severity and a missing pid are each left alone, even
            // against a live process.
            assertEquals(EnforcementOutcome.NOT_ENFORCED, outcome(flagged(other.pid(), "sleep", response = Response.ALERT)))
            assertEquals(EnforcementOutcome.NOT_ENFORCED, outcome(flagged(other.pid(), "sleep", severity = Severity.MEDIUM)))
            assertEquals(EnforcementOutcome.NOT_ENFORCED, outcome(flagged(null, null)))
            assertEquals(EnforcementOutcome.PROTECTED, outcome(flagged(self.pid(), self.info().command().get())))
            val parent = self.parent().get()
            // The parent's command may not be readable, so null can be passed and the pid alone
            // must mark it as protected.
            assertEquals(EnforcementOutcome.PROTECTED, outcome(flagged(parent.pid(), parent.info().command().orElse(null))))
            // Pid 1 is protected with no image at all.
            assertEquals(EnforcementOutcome.PROTECTED, outcome(flagged(1, null)))
            // Right after start, the copied shell's command may not yet read back as its path, so
            // the test waits until it does.
            waitUntil { sys.info().command().orElse("").endsWith("systemd-sensor-test") }
            assertEquals(EnforcementOutcome.PROTECTED, outcome(flagged(sys.pid(), system.path)))
            // A live pid that runs a program other than the one named counts as GONE, and the next
            // line confirms it was left running.
            assertEquals(EnforcementOutcome.GONE, outcome(flagged(other.pid(), "/usr/bin/bash")))
            // None of the calls above may have killed either process.
            assertTrue(sys.isAlive && other.isAlive)
            other.destroyForcibly().waitFor()
            // Once the process has exited, the same call with the right image reports GONE.
            assertEquals(EnforcementOutcome.GONE, outcome(flagged(other.pid(), "sleep")))
        } finally {
            sys.destroyForcibly()
            other.destroyForcibly()
        }
    }

    /**
     * Polls every 20 ms. check throws IllegalStateException if the probe is still false after 10
     * seconds.
     */
    private fun waitUntil(probe: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!probe()) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
