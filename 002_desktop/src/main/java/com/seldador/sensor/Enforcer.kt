package com.seldador.sensor

import com.seldador.core.model.Severity
import java.util.concurrent.TimeUnit

/**
 * Acts on a detection when "Stop flagged processes" is on: a high or critical detection whose
 * response is KILL or SUSPEND has its process terminated (a suspend also terminates; a true
 * forensic suspend is not implemented). System processes, Seldador itself and the programs that
 * started it are never touched, nor a process that can no longer be recognised as the flagged one.
 */
object Enforcer {
    private const val EXIT_WAIT_MS = 2_000L

    /** System processes by image name (Windows, Linux, macOS); "systemd…" is matched by prefix. */
    private val SYSTEM_IMAGES = setOf(
        "system", "registry", "idle", "memcompression", "smss", "csrss", "wininit", "winlogon", "services",
        "lsass", "lsaiso", "svchost", "fontdrvhost", "dwm", "spoolsv", "msmpeng", "nissrv", "securityhealthservice",
        "sgrmbroker", "init", "kthreadd", "dbus-daemon", "dbus-broker", "udevd", "agetty", "login", "sshd",
        "xorg", "xwayland", "polkitd", "launchd", "kernel_task", "windowserver", "loginwindow",
    )

    fun enforce(d: Detection): EnforcementResult {
        val severe = d.finding.severity == Severity.CRITICAL || d.finding.severity == Severity.HIGH
        if (!severe || (d.response != Response.KILL && d.response != Response.SUSPEND)) {
            return EnforcementResult(
                EnforcementOutcome.NOT_ENFORCED,
                "${d.finding.severity.name.lowercase()} detection with response ${d.response.name.lowercase()}: warning only",
            )
        }
        val pid = d.pid ?: return EnforcementResult(EnforcementOutcome.NOT_ENFORCED, "no process to stop")
        val label = "${imageName(d.image.orEmpty()).ifEmpty { "process" }} (pid $pid)"
        val self = ProcessHandle.current()
        val seldador = generateSequence(self) { it.parent().orElse(null) }.any { it.pid() == pid }
        if (pid <= 4 || seldador) {
            return EnforcementResult(EnforcementOutcome.PROTECTED, "$label is Seldador or a system process")
        }
        val handle = ProcessHandle.of(pid).orElse(null)?.takeIf { it.isAlive }
            ?: return EnforcementResult(EnforcementOutcome.GONE, "$label had already exited")
        val running = imageName(handle.info().command().orElse(""))
        if (running.isEmpty() || running in SYSTEM_IMAGES || running.startsWith("systemd")) {
            return EnforcementResult(EnforcementOutcome.PROTECTED, "$label is a system process or could not be identified")
        }
        if (d.image != null && running != imageName(d.image)) {
            return EnforcementResult(EnforcementOutcome.GONE, "$label has exited; pid $pid now runs $running")
        }
        if (!handle.destroyForcibly()) return EnforcementResult(EnforcementOutcome.FAILED, "$label could not be stopped")
        val exited = runCatching { handle.onExit().get(EXIT_WAIT_MS, TimeUnit.MILLISECONDS); true }.getOrDefault(!handle.isAlive)
        return if (exited) EnforcementResult(EnforcementOutcome.STOPPED, label)
        else EnforcementResult(EnforcementOutcome.FAILED, "$label did not exit")
    }
}
