/*
 * Runs a PowerShell script as a child process and hands each line it prints to a callback on a
 * daemon thread. The launch step and stop both lock this instance, so a stop that wins the lock
 * first sets stopped and nothing is launched. Once launched, a shutdown hook kills the process at
 * JVM exit. stop kills the process and its children, removes the hook and deletes the script's
 * temporary folder.
 */
package com.seldador.sensor.providers

import com.seldador.desktop.collect.Shell
import java.io.File
import java.nio.file.Files

/**
 * A long-running PowerShell [script] whose output lines go to [onLine] on a daemon thread. It is
 * ended by [stop], or when the JVM exits if nobody stopped it.
 */
internal class HelperProcess(private val script: String, private val onLine: (String) -> Unit) {
    private var process: Process? = null
    private var dir: File? = null
    private var stopped = false
    private val hook = Thread { process?.destroyForcibly() }

    fun start() {
        Thread({
            // Without a resolvable powershell.exe the thread just ends, and no line is ever
            // delivered.
            val exe = Shell.resolve("powershell.exe") ?: return@Thread
            val p = runCatching {
                synchronized(this) {
                    // stop ran first; no folder, file or process is created.
                    if (stopped) return@Thread
                    val d = Files.createTempDirectory("seldador-sensor-").toFile().also { dir = it }
                    val file = File(d, "sensor.ps1").apply {
                        writeText("\$ProgressPreference = 'SilentlyContinue'\r\n" + script, Charsets.UTF_8)
                    }
                    ProcessBuilder(exe, "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", file.absolutePath)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start()
                        .also { process = it; Runtime.getRuntime().addShutdownHook(hook) }
                }
            }.getOrNull() ?: return@Thread
            p.outputStream.close()
            // Reads until the output ends; an exception from reading or from onLine ends the loop
            // silently.
            runCatching { p.inputStream.bufferedReader().forEachLine { onLine(it) } }
        }, "seldador-sensor-helper").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        stopped = true
        process?.let {
            // Children go first, as killing the process alone leaves its descendants running.
            it.descendants().forEach { c -> c.destroyForcibly() }
            it.destroyForcibly()
            // Removing a hook throws once the JVM is already shutting down.
            runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
        }
        process = null
        dir?.deleteRecursively()
        dir = null
    }
}
