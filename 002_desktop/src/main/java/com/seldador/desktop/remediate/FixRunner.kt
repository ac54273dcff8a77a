package com.seldador.desktop.remediate

import com.seldador.desktop.collect.Shell
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Runs one fix PowerShell step, through RunAs when elevation is asked for,
 * capturing its output.
 *
 * The script and its captured output live in a private temp folder. A
 * quote-free wrapper starts a second PowerShell that checks the script's hash,
 * runs it and writes its output to a file; the wrapper waits and reports an
 * `exit=` line. The folder is always deleted.
 *
 *  * UAC cancelled (ERROR_CANCELLED / a "cancel" message) -> [Run.cancelled].
 *  * Script bytes not matching the expected hash -> [Run.tampered].
 *  * Any other start failure -> [Run.failure].
 */
object FixRunner {
    /** Stable exit code the bootstrap uses when the script bytes do not match. */
    const val TAMPER_EXIT = 97

    /**
     * At most one of cancelled, tampered or failure is set on any single result.
     */
    data class Run(
        val lines: List<String>,
        val cancelled: Boolean = false,
        val tampered: Boolean = false,
        val failure: String? = null,
    )

    /**
     * Runs [script] through the RunAs bootstrap when [elevated] is set,
     * otherwise through the same bootstrap as the current user.
     */
    fun run(script: String, elevated: Boolean, timeoutSeconds: Long): Run =
        if (elevated) runBootstrapped(script, timeoutSeconds, useRunAs = true) else runPlain(script, timeoutSeconds)

    private fun runPlain(script: String, timeoutSeconds: Long): Run =
        runBootstrapped(script, timeoutSeconds, useRunAs = false)

    /**
     * When [useRunAs] is false the script runs through the same temp-file,
     * bootstrap, output-file and status paths the RunAs path uses, without
     * acting as administrator.
     */
    internal fun runBootstrapped(
        script: String,
        timeoutSeconds: Long,
        useRunAs: Boolean,
        hashOverride: String? = null,
    ): Run {
        val dir = try {
            Files.createTempDirectory("seldador-fix-").toFile()
        } catch (e: Exception) {
            // This return happens before the try, so there is no folder for the finally block to
            // clean up.
            return Run(emptyList(), failure = "Could not create a temporary folder: ${e.message}")
        }
        try {
            val scriptFile = File(dir, "fix.ps1")
            val outFile = File(dir, "out.txt")
            // The hash is taken over this full text, including the prepended line, because the
            // bootstrap hashes exactly what it reads back from the file.
            val scriptText = "\$ProgressPreference = 'SilentlyContinue'\r\n" + script
            scriptFile.writeText(scriptText, Charsets.UTF_8)

            // Paths and the hash reach the command line only as single-quoted
            // PowerShell literals; the script itself stays in the file.
            val scriptPath = scriptFile.absolutePath
            // A hashOverride that differs from the file's real hash makes the bootstrap exit with
            // TAMPER_EXIT without running the script.
            val hash = hashOverride ?: sha256Hex(scriptText)
            val outPath = outFile.absolutePath
            val args = bootstrapArguments(scriptPath, hash, outPath)

            val verb = if (useRunAs) " -Verb RunAs" else ""
            val wrapper = "try { \$exe = Join-Path \$env:SystemRoot 'System32\\WindowsPowerShell\\v1.0\\powershell.exe'; " +
                "\$p = Start-Process -FilePath \$exe$verb -Wait -PassThru -WindowStyle Hidden -ArgumentList " +
                FixScripts.lit(args) + "; " +
                "Write-Output ('exit=' + \$p.ExitCode) } catch { " +
                "\$e = \$_.Exception; \$c = 0; if (\$e.InnerException) { \$c = \$e.InnerException.NativeErrorCode }; " +
                // 1223 is ERROR_CANCELLED, the UAC prompt being declined.
                "if (\$c -eq 1223 -or \$e.Message -match 'cancel') { Write-Output 'exit=cancelled' } " +
                "else { Write-Output ('exit=error'); Write-Output ('why=' + (\$e.Message -replace '[\\r\\n]+', ' ')) } }"
            // The wrapper travels as a single command-line argument, where a double quote would be
            // re-parsed and split it.
            check(!wrapper.contains('"')) { "the wrapper must not contain double quotes" }

            val host = arrayOf(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", wrapper,
            )
            // The host gets 300 seconds beyond the step's own budget, so a 60 second step may run
            // for up to 360.
            val result = Shell.run(host, timeoutSeconds + 300)
                ?: return Run(emptyList(), failure = "The fix did not finish in time")
            if (!result.ok) {
                return Run(emptyList(), failure = "The fix did not finish in time")
            }

            // Only the first exit= line counts. Any later exit= line is ignored.
            val exit = result.stdout.lines()
                .firstOrNull { it.startsWith("exit=") }?.removePrefix("exit=")?.trim()
            val lines = if (outFile.isFile) {
                // Out-File -Encoding utf8 in Windows PowerShell writes a BOM. Stripping it keeps
                // the first line comparable to a prefix such as result=.
                outFile.readText(Charsets.UTF_8).removePrefix("\uFEFF").lines()
            } else emptyList()

            return when (exit) {
                "0" -> Run(lines)
                // On a hash mismatch, any output is dropped.
                TAMPER_EXIT.toString() -> Run(emptyList(), tampered = true)
                "error" -> {
                    val why = result.stdout.lines()
                        .firstOrNull { it.startsWith("why=") }?.removePrefix("why=")?.trim()
                        ?: "no reason given"
                    Run(emptyList(), failure = "Windows could not start the fix: $why")
                }
                "cancelled" -> Run(emptyList(), cancelled = true)
                // No exit line came back, so whatever output exists is kept next to the failure.
                null -> Run(lines, failure = "No exit status came back from the elevated fix")
                else -> {
                    // A step that reported a result= line is not treated as a failure.
                    val message = if (lines.any { it.startsWith("result=") })
                        null else "The elevated fix exited with code $exit"
                    Run(lines, failure = message)
                }
            }
        } finally {
            // Files are deleted first, because a folder that still holds files cannot be deleted.
            // listFiles gives null if the folder is already gone.
            dir.listFiles()?.forEach { runCatching { it.delete() } }
            runCatching { dir.delete() }
        }
    }

    /**
     * The bootstrap: hash the script file, compare its SHA-256 against the
     * expected hash, and only then execute that same in-memory content, write
     * its output to a file, and exit 0. A mismatch exits [TAMPER_EXIT] without
     * running the script.
     */
    internal fun bootstrapArguments(scriptPath: String, hashHex: String, outPath: String): String {
        // The text that is hashed and the text that is run are the same $s, so later changes to
        // the file are not executed.
        val cmd = "\$s=[IO.File]::ReadAllText(" + FixScripts.lit(scriptPath) + ");" +
            "\$h=[BitConverter]::ToString([Security.Cryptography.SHA256]::Create().ComputeHash([Text.Encoding]::UTF8.GetBytes(\$s))).Replace('-','');" +
            "if(\$h -ne " + FixScripts.lit(hashHex) + "){exit $TAMPER_EXIT};" +
            "& ([ScriptBlock]::Create(\$s)) *>&1 | Out-File -LiteralPath " + FixScripts.lit(outPath) + " -Encoding utf8;exit 0"
        check(!cmd.contains('"')) { "the bootstrap must not contain double quotes" }
        return "-NoProfile -NonInteractive -ExecutionPolicy Bypass -WindowStyle Hidden -Command $cmd"
    }

    /**
     * This is uppercase hex, two characters per byte (64 in all), the same form as
     * BitConverter.ToString once its dashes are removed.
     */
    internal fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
}
