package com.seldador.desktop.collect

import java.util.concurrent.TimeUnit

/**
 * Full on-demand AV scan on Windows, run through Windows Defender's command-line scanner
 * (`MpCmdRun.exe`); the app starts the installed scanner and reads its report.
 *
 * The scan set is the machine's fixed and removable drives, and each drive is scanned on its own
 * rather than as a single job over all drives.
 *
 * Everything reaching PowerShell is a fixed, app-authored probe: no untrusted text enters a command
 * line. The planning probe and each scan block, so call them from a background thread; a running
 * scan can be stopped through [Handle.cancel].
 */
object FullPcScan {

    enum class DriveKind { FIXED, REMOVABLE }

    /** A volume the scanner covers. [root] like `"C:\"`; [label] the volume name for display. */
    data class Drive(val root: String, val kind: DriveKind, val label: String? = null)

    /** One grouped detection: the threat name and the resources the scanner reported under it. */
    data class Detection(val threat: String, val resources: List<String>)

    sealed interface DriveOutcome {
        /** The scanner finished and found no threats. */
        data object Clean : DriveOutcome
        /** The scanner reported threats on the drive. */
        data class Threats(val detections: List<Detection>) : DriveOutcome
        /** This drive could not be scanned at all; [reason] is shown to the user verbatim. */
        data class NotScanned(val reason: String) : DriveOutcome
    }

    /** The planning probe's result: what scanner to run, whether Defender is on, what to cover. */
    data class Plan(
        /** Absolute path of `MpCmdRun.exe`, or null when Defender's scanner isn't installed. */
        val scannerPath: String?,
        /** Whether Defender's antivirus is enabled. Null when it couldn't be asked. */
        val defenderEnabled: Boolean?,
        /** The drives to cover, or null when they couldn't be enumerated. */
        val drives: List<Drive>?,
    ) {
        /** A scan needs the scanner, Defender switched on, and at least one drive. */
        val canScan: Boolean
            get() = scannerPath != null && defenderEnabled == true && !drives.isNullOrEmpty()
    }

    /** The Defender scanner's path, verified on disk. Null when it isn't installed. */
    fun scannerPath(): String? =
        System.getenv("ProgramFiles")?.let { Shell.resolve("$it\\Windows Defender\\MpCmdRun.exe") }

    /** Gather the plan. Blocking — call from a background thread. */
    fun plan(): Plan {
        val kv = Shell.powershellKeyValues(
            // Ask each question independently so a failure on one (module unavailable, CIM error)
            // still leaves the others answerable.
            """
            try { "defender.enabled=" + [bool](Get-MpComputerStatus -ErrorAction Stop).AntivirusEnabled } catch { }
            try {
              Get-CimInstance Win32_LogicalDisk -ErrorAction Stop |
                Where-Object { ${'$'}_.DriveType -eq 3 -or ${'$'}_.DriveType -eq 2 } |
                ForEach-Object { "drive=" + ${'$'}_.DeviceID + "`t" + ${'$'}_.DriveType + "`t" + ${'$'}_.VolumeName }
            } catch { }
            """.trimIndent(),
            timeoutSeconds = 60,
        )
        val defenderLine = kv["defender.enabled"]?.firstOrNull()
        // This is null when no drive line came back at all, but empty when every line was
        // rejected. Either way canScan is false.
        val drives = kv["drive"]?.mapNotNull { parseDrive(it) }
        return Plan(scannerPath(), Shell.parseBoolean(defenderLine), drives)
    }

    /** One `DeviceID\tDriveType\tVolumeName` line → a [Drive], or null for anything unusable. */
    internal fun parseDrive(line: String): Drive? {
        val parts = line.split('\t')
        val letter = parts.getOrNull(0)?.trim() ?: return null
        // Only a single letter followed by a colon is accepted.
        if (!letter.matches(Regex("^[A-Za-z]:$"))) return null
        val kind = when (parts.getOrNull(1)?.trim()) {
            "3" -> DriveKind.FIXED
            "2" -> DriveKind.REMOVABLE
            else -> return null // network, CD-ROM, RAM disks are out of scope
        }
        // "C:" becomes the root "C:\". A blank volume name becomes null.
        return Drive("$letter\\", kind, parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() })
    }

    /** Run a scan of one [drive] with the Defender [scanner]; blocks until it returns. */
    fun scanDrive(
        scanner: String,
        drive: Drive,
        onStart: (Handle) -> Unit = {},
    ): DriveOutcome {
        val process = try {
            // -ScanType 3 is a custom scan of the -File path. -DisableRemediation reports threats
            // without acting on them.
            ProcessBuilder(
                scanner, "-Scan", "-ScanType", "3", "-File", drive.root, "-DisableRemediation",
            )
                .redirectErrorStream(true)
                .start()
        } catch (e: Exception) {
            return DriveOutcome.NotScanned("Defender's scanner could not be started (${e.message ?: "unknown error"}).")
        }
        // Closing stdin gives the scanner an immediate end of input, so it can never wait on the
        // app for anything.
        process.outputStream.close()
        // The handle is passed out before the blocking read, so cancel can kill the scanner
        // mid-scan. That ends its output and unblocks readText.
        onStart(Handle(process))
        // Drain the output before waiting so a chatty scanner can never fill the pipe and stall the process.
        val output = runCatching { process.inputStream.bufferedReader().readText() }.getOrDefault("")
        // readText only returns once the scanner closes its output, so this short wait just
        // collects the exit. If the process is still alive after 10 seconds, it is killed.
        process.waitFor(10, TimeUnit.SECONDS)
        if (process.isAlive) process.destroyForcibly()
        // exitValue throws while the process hasn't terminated; runCatching turns that into null,
        // and the drive is reported as stopped rather than given a verdict.
        val exit = runCatching { process.exitValue() }.getOrNull()
            ?: return DriveOutcome.NotScanned("The scan was stopped before it finished.")
        return interpret(exit, output)
    }

    /** Stops a running scan by killing the scanner process. */
    class Handle internal constructor(private val process: Process) {
        fun cancel() { process.destroyForcibly() }
    }

    /** Map the scanner's exit code and output onto an outcome. */
    internal fun interpret(exitCode: Int, output: String): DriveOutcome {
        // An hr=0x… code in the output means the scan itself failed: report that rather than a
        // verdict about the drive.
        FAILURE_HR.find(output)?.let { return DriveOutcome.NotScanned("Defender could not scan this drive (${it.value}).") }
        return when (exitCode) {
            0 -> DriveOutcome.Clean
            // The detection list can be empty when exit code 2 comes with output that has no
            // Threat lines.
            2 -> DriveOutcome.Threats(parseDetections(output))
            else -> DriveOutcome.NotScanned("The scan ended without a result (exit code $exitCode).")
        }
    }

    /** Group the scanner's threat report into detections with their reported resources. */
    internal fun parseDetections(output: String): List<Detection> {
        val found = mutableListOf<Detection>()
        var currentThreat: String? = null
        val currentFiles = mutableListOf<String>()
        fun flush() {
            currentThreat?.let { found.add(Detection(it, currentFiles.toList())) }
            currentThreat = null
            currentFiles.clear()
        }
        for (rawLine in output.lineSequence()) {
            val line = rawLine.trimEnd()
            val threat = Regex("""^\s*Threat\s*:\s*(.+)$""").find(line)
            if (threat != null) {
                // A new Threat line closes the previous group.
                flush()
                currentThreat = threat.groupValues[1].trim()
                continue
            }
            // Lines before the first Threat line belong to no detection and are ignored.
            if (currentThreat == null) continue
            // Skip the "Resources:" header; resource rows are indented two or more spaces.
            if (Regex("""^\s*Resources\s*:""").containsMatchIn(line)) continue
            // For example, "    file : C:\x\a.exe" records "C:\x\a.exe". Only the type word before
            // the first colon is dropped, so a drive letter's colon survives.
            Regex("""^\s{2,}(\w+)\s*:\s*(.+)$""").find(line)
                ?.let { currentFiles.add(it.groupValues[2].trim()) }
        }
        // The last threat has no following Threat line to close it. A threat with no resource rows
        // still yields a detection with an empty list.
        flush()
        return found
    }

    private val FAILURE_HR = Regex("""hr\s*=\s*0x[0-9a-fA-F]+""")
}
