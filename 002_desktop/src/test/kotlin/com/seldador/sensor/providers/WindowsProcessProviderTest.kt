/*
 * Runs WindowsProcessProvider's polling tap against live processes. A forked subshell that later
 * execs another program must be reported under the program it ends up running, with the shell as
 * its nearest ancestor. The tap starts with a callback that collects process starts into a queue.
 * It stops in finally, together with every process the test spawned. The test spawns sleep and sh,
 * so it needs a Unix-like host.
 */
package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowsProcessProviderTest {

    @Test
    fun `polling reports a forked shell by the program it goes on to run, not as a copy of its parent`() {
        // A concurrent queue is used because the tap delivers events while the test thread reads
        // them.
        val seen = ConcurrentLinkedQueue<SensorEvent.ProcessStart>()
        val started = mutableListOf<Process>()
        val tap = WindowsProcessProvider.poll()
        try {
            // Only ProcessStart events are kept; anything else the tap sends is ignored.
            tap.start { if (it is SensorEvent.ProcessStart) seen += it }
            // Once a new process is reported the first look at the machine is over.
            waitFor { started += ProcessBuilder("sleep", "30").start(); seen.firstOrNull() }
            // The subshell is a copy of sh for a second, then becomes sleep under the same pid.
            val sh = ProcessBuilder("sh", "-c", "(sleep 1; exec sleep 30); exit 0").start().also { started += it }
            // The sh's first child is the forked subshell, and its pid stays the same after it
            // execs sleep.
            val sub = waitFor { sh.children().findFirst().orElse(null) }
            // The event is matched by the subshell's pid, so the checks below see whatever the
            // poll recorded for it.
            val ev = waitFor { seen.firstOrNull { it.pid == sub.pid() } }
            // The image must be the sleep the subshell became, not sh.
            assertEquals("sleep", File(ev.image).name)
            // The nearest ancestor is the sh parent. Both sides are compared by canonical path,
            // since /bin/sh may be a link.
            assertEquals(File("/bin/sh").canonicalPath, File(ev.ancestors.first().image).canonicalPath)
        } finally {
            tap.stop()
            // Descendants are destroyed before each process itself, so the subshell's sleep does
            // not outlive its sh.
            started.forEach { p -> p.descendants().forEach { it.destroyForcibly() }; p.destroyForcibly() }
        }
    }

    /**
     * Returns the first non-null probe result, retrying every 100 ms. After 20 seconds check
     * throws with the message.
     */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "not seen within 20 s" }
            Thread.sleep(100)
        }
    }
}
