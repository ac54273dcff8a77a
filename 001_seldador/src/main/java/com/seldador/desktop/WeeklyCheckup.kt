/*
 * Schedules, removes and runs a weekly check-up that notifies only about findings that are new.
 * register and unregister send PowerShell to Shell.powershell, and each returns null on success or
 * a message to show. run collects a snapshot, scans it, hashes the actionable finding keys, and
 * compares them with the state file saved last time. It then overwrites that file and raises a
 * tray balloon when the new count is above zero.
 */
package com.seldador.desktop

import com.seldador.core.SeldadorScanner
import com.seldador.desktop.collect.DesktopCollector
import com.seldador.desktop.collect.DesktopIntel
import com.seldador.desktop.collect.Shell
import com.seldador.desktop.remediate.FixScripts

import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate

/**
 * The weekly check-up. A scheduled task runs Seldador with `--checkup`, which collects,
 * scans, and notifies only when there are problems that are new since the last run.
 *
 * The state file holds truncated SHA-256 hashes of the actionable finding keys, not
 * titles and not paths.
 */
object WeeklyCheckup {
    /**
     * The task path and task name are used by both register and unregister, so changing either
     * leaves an older task in place.
     */
    const val TASK_PATH = "\\Seldador\\"
    const val TASK_NAME = "Weekly check-up"

    /**
     * The installed launcher exe (Seldador.exe), taken from our own process command.
     * Null if we are not running from the installed launcher (e.g. `run --checkup` from
     * source), in which case the weekly check is not offered.
     */
    fun installedExe(): String? {
        val command = runCatching { ProcessHandle.current().info().command().orElse(null) }.getOrNull()
        // The match ignores case, so "...\SELDADOR.EXE" passes, while a JVM launcher such as
        // java.exe yields null.
        return command?.takeIf { it.lowercase().endsWith("seldador.exe") }
    }

    /**
     * The state file sits in the same directory as the Settings file.
     */
    fun stateFile(): File = File(Settings.file().parentFile, "checkup-last.txt")

    fun register(exe: String? = installedExe()): String? {
        if (exe == null) {
            return "The weekly check-up needs the installed Seldador app; this copy is running from source."
        }
        // The task runs on Mondays at 10am. StartWhenAvailable runs a missed trigger later, each
        // run is capped at 30 minutes, and -Force replaces an existing task of the same name.
        val script = "\$a = New-ScheduledTaskAction -Execute ${FixScripts.lit(exe)} -Argument '--checkup'\r\n" +
            "\$t = New-ScheduledTaskTrigger -Weekly -DaysOfWeek Monday -At 10am\r\n" +
            "\$s = New-ScheduledTaskSettingsSet -StartWhenAvailable -DontStopIfGoingOnBatteries -ExecutionTimeLimit (New-TimeSpan -Minutes 30)\r\n" +
            "Register-ScheduledTask -TaskPath ${FixScripts.lit(TASK_PATH)} -TaskName ${FixScripts.lit(TASK_NAME)} " +
            "-Action \$a -Trigger \$t -Settings \$s -Description 'Seldador weekly security check-up. Turn off in Seldador > Settings.' -Force | Out-Null\r\n" +
            "Write-Output 'ok'"
        val out = Shell.powershell(script, timeoutSeconds = 60)
        // Success means some output line trims to "ok". A null output or one without that line
        // gives the error text.
        return if (out?.lines()?.any { it.trim() == "ok" } == true) null
        else "Windows did not accept the scheduled task."
    }

    fun unregister(): String? {
        // SilentlyContinue keeps a missing task from failing the script, so unregistering with no
        // task registered still prints "ok".
        val script = "Get-ScheduledTask -TaskPath ${FixScripts.lit(TASK_PATH)} -TaskName ${FixScripts.lit(TASK_NAME)} " +
            "-ErrorAction SilentlyContinue | Unregister-ScheduledTask -Confirm:\$false\r\n" +
            // Also remove the "\Seldador\" folder through the Schedule.Service COM object;
            // any failure there is ignored.
            "try { \$svc = New-Object -ComObject Schedule.Service; \$svc.Connect(); " +
            "\$svc.GetFolder('\\').DeleteFolder('Seldador', 0) } catch { }\r\n" +
            "Write-Output 'ok'"
        val out = Shell.powershell(script, timeoutSeconds = 60)
        return if (out?.lines()?.any { it.trim() == "ok" } == true) null
        else "Windows did not remove the scheduled task."
    }

    /** First 16 hex characters of the SHA-256 of [s]. */
    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)

    /** Runs one check-up and notifies only for problems that are new since the last run. */
    fun run() {
        // Without a collector for this OS, the run ends before the state file is touched.
        val collector = DesktopCollector.forCurrentOs() ?: return
        val intel = DesktopIntel.load()
        val today = LocalDate.now().toString()
        val snapshot = collector.collect(intel.snapshot(today))
        // An incomplete collection is not a reason to notify anyone about anything.
        if (snapshot.desktop?.collectionCompleted == false) return

        val report = SeldadorScanner().scan(snapshot)
        // Each key becomes 16 hex characters. The set drops duplicate hashes, so the counts are of
        // distinct hashes.
        val now = report.result.actionableFindings.map { hash(it.finding.key) }.toSet()

        val file = stateFile()
        // before is null only when no file exists. A file holding just the header gives an empty
        // set, so every current finding then counts as new.
        val before = file.takeIf { it.isFile }?.readLines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }?.toSet()

        // The current set replaces the old one before any notification. A resolved finding
        // therefore drops out and counts as new again if it returns. Write failures are ignored,
        // so the next run compares against the older file.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(
                "# Seldador weekly check-up: hashes of the problems found last time. No names or paths.\n" +
                    now.joinToString("\n") + "\n",
            )
        }

        // The first run records a baseline and notifies nobody: there is nothing to call new yet.
        val newCount = newProblems(before, now)
        // For example, before {a, b} and now {b, c} gives now - before = {c}, so one problem is
        // reported.
        if (newCount > 0) {
            notify(
                title = "Seldador weekly check-up",
                body = if (newCount == 1) {
                    "1 new problem since last week. Open Seldador to see and fix it."
                } else {
                    "$newCount new problems since last week. Open Seldador to see and fix them."
                },
            )
        }
    }

    /** A brand-new baseline is not "new problems"; everything after it is. */
    internal fun newProblems(before: Set<String>?, now: Set<String>): Int =
        if (before == null) 0 else (now - before).size

    /** Shows a tray balloon via java.awt.SystemTray, then removes the tray icon again. */
    private fun notify(title: String, body: String) {
        // With no display or tray, nothing is shown, but the state has already been saved.
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return
        // A missing or unreadable icon resource falls back to a blank 16x16 ARGB image.
        val image = runCatching { javax.imageio.ImageIO.read(WeeklyCheckup::class.java.getResource("/seldador-icon-512.png")) }
            .getOrNull() ?: java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val icon = TrayIcon(image, "Seldador").apply { isImageAutoSize = true }
        val tray = SystemTray.getSystemTray()
        // The sleep blocks the calling thread for 12 seconds.
        runCatching {
            tray.add(icon)
            icon.displayMessage(title, body, TrayIcon.MessageType.INFO)
            // Keep the icon long enough for the balloon to be seen, then remove it.
            Thread.sleep(12_000)
        }
        // Removal is kept separate so it still runs when adding or displaying failed.
        runCatching { tray.remove(icon) }
    }
}
