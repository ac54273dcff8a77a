package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/**
 * The process-start sources. [etw] is the elevated Windows path; [poll] is used everywhere else,
 * Linux and macOS included.
 */
object WindowsProcessProvider {
    /** How many processes above a started one are read. */
    private const val ANCESTORS = 6

    /**
     * Kernel process tracing: a PowerShell helper subscribes to `Win32_ProcessStartTrace` (WMI's
     * view of the kernel's process-start trace, which needs administrator rights), so even a
     * short-lived process is seen, with its command line and those of its parents.
     */
    fun etw(): EventProvider = EtwProvider()

    /**
     * Polls the JDK's process list four times a second and reports each new process with its
     * parents. A process that lives less than that can be missed. Windows shows the JDK no
     * arguments of other programs, so there the command line is the program's path alone.
     */
    fun poll(): EventProvider = PollProvider()

    private class EtwProvider : EventProvider {
        override val name = "Windows kernel process trace (ETW)"
        private var helper: HelperProcess? = null

        @Synchronized
        override fun start(sink: (SensorEvent) -> Unit) {
            if (helper != null) return
            helper = HelperProcess(TRACE_SCRIPT) { line -> parseTrace(line, System.currentTimeMillis())?.let(sink) }
                .also { it.start() }
        }

        @Synchronized
        override fun stop() {
            helper?.stop()
            helper = null
        }
    }

    private class PollProvider : PollingProvider("Process list polling", 250L) {
        private var known: Set<Long> = emptySet()

        override fun baseline() {
            known = ProcessHandle.allProcesses().use { s -> s.map { it.pid() }.toList().toSet() }
        }

        override fun poll(emit: (SensorEvent) -> Unit) {
            val now = ProcessHandle.allProcesses().use { it.toList() }
            // A new process still running its parent's program has forked and not yet started its
            // own (a shell about to run a command): it stays unknown, so a later round sees that.
            val forks = now.filter { it.pid() !in known && sameAsParent(it) }.mapTo(HashSet()) { it.pid() }
            val fresh = now.filter { it.pid() !in known && it.pid() !in forks }
            known = now.mapTo(HashSet()) { it.pid() } - forks
            val at = System.currentTimeMillis()
            fresh.forEach { h -> describe(h, at)?.let(emit) }
        }

        private fun sameAsParent(h: ProcessHandle): Boolean {
            val parent = h.parent().orElse(null)?.info() ?: return false
            val info = h.info()
            return info.commandLine().isPresent && info.command() == parent.command() && info.commandLine() == parent.commandLine()
        }
    }

    /** A started process as the JDK sees it; null for one without a readable image (a kernel thread, or gone). */
    private fun describe(h: ProcessHandle, at: Long): SensorEvent.ProcessStart? {
        val info = h.info()
        val image = info.command().orElse(null) ?: return null
        val ancestors = generateSequence(h.parent().orElse(null)) { it.parent().orElse(null) }
            .take(ANCESTORS)
            .map { p -> p.info().let { SensorEvent.Ancestor(p.pid(), it.command().orElse(""), it.commandLine().orElse("")) } }
            .toList()
        return SensorEvent.ProcessStart(h.pid(), image, info.commandLine().orElse(image), ancestors, at)
    }

    /** One trace line: tab-separated pid, image, command line of the process, then of each parent. */
    private fun parseTrace(line: String, at: Long): SensorEvent.ProcessStart? {
        val rows = line.split('\t').chunked(3).filter { it.size == 3 && it[0].toLongOrNull() != null }
        val first = rows.firstOrNull() ?: return null
        return SensorEvent.ProcessStart(
            first[0].toLong(), first[1], first[2],
            rows.drop(1).map { SensorEvent.Ancestor(it[0].toLong(), it[1], it[2]) },
            at,
        )
    }

    private val TRACE_SCRIPT = """
function Clean(${'$'}s) { if (${'$'}s) { [string]${'$'}s -replace '[\t\r\n]', ' ' } else { '' } }
Register-CimIndicationEvent -ClassName Win32_ProcessStartTrace -SourceIdentifier SeldadorProcessStart | Out-Null
while (${'$'}true) {
    ${'$'}e = Wait-Event -SourceIdentifier SeldadorProcessStart
    Remove-Event -EventIdentifier ${'$'}e.EventIdentifier
    ${'$'}t = ${'$'}e.SourceEventArgs.NewEvent
    ${'$'}fields = @()
    ${'$'}id = [int64]${'$'}t.ProcessID
    for (${'$'}i = 0; ${'$'}i -le $ANCESTORS -and ${'$'}id -gt 0; ${'$'}i++) {
        ${'$'}p = Get-CimInstance Win32_Process -Filter "ProcessId=${'$'}id" -ErrorAction SilentlyContinue
        if (${'$'}p) {
            ${'$'}image = if (${'$'}p.ExecutablePath) { ${'$'}p.ExecutablePath } else { ${'$'}p.Name }
            ${'$'}fields += ${'$'}id, (Clean ${'$'}image), (Clean ${'$'}p.CommandLine)
            ${'$'}next = [int64]${'$'}p.ParentProcessId
        } elseif (${'$'}i -eq 0) {
            ${'$'}fields += ${'$'}id, (Clean ${'$'}t.ProcessName), ''
            ${'$'}next = [int64]${'$'}t.ParentProcessID
        } else { break }
        if (${'$'}next -eq ${'$'}id) { break }
        ${'$'}id = ${'$'}next
    }
    [Console]::Out.WriteLine(${'$'}fields -join "`t")
}
""".trimStart()
}
