package com.seldador.desktop.collect

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * One-shot command execution for the management-status collectors.
 *
 *   - An argument array is executed directly; there is no `cmd /c` / `sh -c` entry point.
 *   - Returns null on failure (unresolvable binary, timeout, exception) instead of throwing.
 *   - Bounded: each process is killed after `timeoutSeconds`.
 *   - Runs as the current user.
 *
 * PowerShell probes pass `-ExecutionPolicy Bypass` per invocation in [powershell].
 */
object Shell {
    private const val DEFAULT_TIMEOUT_SECONDS = 20L
    /**
     * The cap applies to each stream separately, 4,194,304 chars for stdout and the same for
     * stderr.
     */
    private const val MAX_OUTPUT_CHARS = 4 * 1024 * 1024

    /** Set when a run's captured stdout reached [MAX_OUTPUT_CHARS]; reset by [powershellKeyValues]. */
    @Volatile
    var lastRunTruncated: Boolean = false
        private set

    data class Result(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
        val timedOut: Boolean = false,
    ) {
        /** A clean success is exit 0 and not timed out. */
        val ok: Boolean get() = exitCode == 0 && !timedOut
    }

    /**
     * Fixed list of system directories a bare tool name may resolve from; PATH is
     * never consulted.
     *
     * Windows: the root comes from [windowsRoot].
     */
    private val TRUSTED_DIRS: List<String> by lazy {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        when {
            os.contains("win") -> {
                val root = windowsRoot()
                listOfNotNull(
                    "$root\\System32",
                    "$root\\System32\\WindowsPowerShell\\v1.0",
                    "$root\\SysWOW64",
                    "$root\\SysWOW64\\WindowsPowerShell\\v1.0",
                    root,
                    System.getenv("ProgramFiles")?.let { "$it\\Windows Defender" },
                )
            }
            os.contains("mac") || os.contains("darwin") ->
                listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin", "/usr/libexec")
            else -> listOf("/usr/bin", "/bin", "/usr/sbin", "/sbin", "/usr/local/bin")
        }
    }

    /**
     * The Windows directory. `SystemRoot` is only trusted if it actually contains
     * `System32\kernel32.dll`; otherwise fall back to `C:\Windows`.
     */
    private fun windowsRoot(): String {
        val env = System.getenv("SystemRoot")?.takeIf { it.isNotBlank() }
        // A malformed SystemRoot or a failed file check counts as not good instead of throwing.
        val good = env != null && runCatching { File(env, "System32\\kernel32.dll").isFile }.getOrDefault(false)
        return if (good) env!! else "C:\\Windows"
    }

    /**
     * Every path component from the real path of [file] up to the root must be owned
     * by root and not group- or world-writable. On a file system without POSIX
     * attributes (Windows) the check passes.
     */
    private fun isTamperProof(file: File): Boolean {
        // toRealPath follows symlinks, so the ownership walk covers the link target. A missing or
        // unreadable file fails the check.
        val real = runCatching { file.toPath().toRealPath() }.getOrNull() ?: return false
        val posix = Files.getFileAttributeView(real, PosixFileAttributeView::class.java)
            ?: return true // non-POSIX file system
        var p: Path? = real
        while (p != null) {
            val ok = runCatching {
                val a = Files.readAttributes(p, PosixFileAttributes::class.java)
                a.owner().name == "root" &&
                    PosixFilePermission.GROUP_WRITE !in a.permissions() &&
                    PosixFilePermission.OTHERS_WRITE !in a.permissions()
            }.getOrDefault(false)
            if (!ok) return false
            // The walk ends once the root's parent is null. Any unreadable ancestor has already
            // returned false.
            p = p.parent
        }
        return true
    }

    /** File-name suffixes tried for a bare tool name: `.exe` as well on Windows. */
    private val EXE_SUFFIXES: List<String> by lazy {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if (os.contains("win")) listOf("", ".exe") else listOf("")
    }

    /** Resolve a tool name against the trusted dirs, returning an absolute path. */
    fun resolve(tool: String): String? {
        // A cache hit skips the file, location and ownership checks made on first resolution.
        resolutionCache[tool]?.let { return it }
        val candidates = if (File(tool).isAbsolute) {
            listOf(File(tool))
        } else {
            TRUSTED_DIRS.flatMap { dir -> EXE_SUFFIXES.map { ext -> File(dir, tool + ext) } }
        }
        return candidates
            .firstOrNull { f ->
                runCatching { f.isFile && f.canExecute() }.getOrDefault(false) &&
                    // Must live under a trusted dir (prevents a symlinked path hop out)…
                    TRUSTED_DIRS.any { d ->
                        runCatching { f.canonicalPath.startsWith(File(d).canonicalPath + File.separator, ignoreCase = true) }
                            .getOrDefault(false)
                    } &&
                    // …and be tamper-proof (POSIX: no user-writable or non-root-owned ancestor).
                    isTamperProof(f)
            }
            ?.let { found -> runCatching { found.canonicalPath }.getOrElse { found.absolutePath } }
            ?.also { resolutionCache[tool] = it }
    }

    /** Resolved tool paths, keyed by the tool string as passed; misses are not cached. */
    private val resolutionCache = ConcurrentHashMap<String, String>()

    /**
     * Drain a child stream on a daemon thread into the returned buffer. Buffer growth
     * is capped at [MAX_OUTPUT_CHARS]; reading continues after the cap so the child
     * is not blocked on a full pipe.
     */
    private fun drain(stream: InputStream): Pair<Thread, StringBuilder> {
        val sink = StringBuilder()
        // The thread is a daemon so that a reader left behind after a timeout cannot keep the JVM
        // alive.
        val t = Thread {
            try {
                stream.bufferedReader().use { r ->
                    val buf = CharArray(8192)
                    while (true) {
                        val n = r.read(buf)
                        if (n < 0) break
                        // Appended under the buffer's lock, which run() takes to read it while a
                        // reader outlives its bounded join.
                        if (sink.length < MAX_OUTPUT_CHARS) synchronized(sink) {
                            // Appending at most the remaining room keeps the buffer at exactly the
                            // cap. For example, with 4,194,000 chars held and n = 8192, only 304
                            // are appended.
                            sink.append(buf, 0, minOf(n, MAX_OUTPUT_CHARS - sink.length))
                        }
                        // else keep reading → drained until child closes pipe
                    }
                }
            } catch (_: Throwable) {
                // stream closed (e.g. on timeout); leave sink as-is
            }
        }.apply { isDaemon = true; start() }
        return t to sink
    }

    /**
     * Run a command (first element = tool, then args verbatim). Returns null on failure.
     *
     * @param allowPartialOnTimeout on a timeout: if false (default) returns null; if true,
     *   returns whatever output was captured, with `timedOut = true` and exit code -1.
     */
    fun run(
        command: Array<String>,
        timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
        workingDir: File? = null,
        allowPartialOnTimeout: Boolean = false,
    ): Result? {
        return try {
            // An unresolvable tool returns null before any process is started.
            val exe = resolve(command.first()) ?: return null
            val pb = ProcessBuilder(listOf(exe) + command.drop(1))
                .directory(workingDir)
                .redirectErrorStream(false)
            // Don't pass PSModulePath through to the child.
            pb.environment().remove("PSModulePath")
            val proc = pb.start()
            // Closing stdin gives the child EOF at once, so a child that reads input does not sit
            // until the timeout.
            proc.outputStream.close()
            // Drain stdout and stderr concurrently.
            val (outT, out) = drain(proc.inputStream)
            val (errT, err) = drain(proc.errorStream)
            if (!proc.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                // The short wait after killing lets the pipes close, so the drain threads can
                // reach end of stream.
                proc.waitFor(2, TimeUnit.SECONDS)
                if (allowPartialOnTimeout) {
                    // The joins are bounded, so a stuck reader adds at most about 4 s.
                    outT.join(2000); errT.join(2000) // best-effort flush of what was captured
                    // The buffer never grows past the cap, so reaching it means output was cut.
                    // Output of exactly 4,194,304 chars also sets the flag.
                    val captured = synchronized(out) { out.toString() }
                    if (captured.length >= MAX_OUTPUT_CHARS) lastRunTruncated = true
                    // -1 is used because a killed process has no meaningful exit code here.
                    return Result(-1, captured, synchronized(err) { err.toString() }, timedOut = true)
                }
                return null
            }
            // These joins let the readers take in the final bytes before the buffers are read.
            outT.join(2000); errT.join(2000)
            if (out.length >= MAX_OUTPUT_CHARS) lastRunTruncated = true
            Result(proc.exitValue(), out.toString(), err.toString(), timedOut = false)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Run and return stdout only if the command exited 0 without timing out. For tools
     * whose non-zero exit still carries meaningful output, use [run] and read `.stdout`.
     */
    fun stdout(vararg command: String, timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS): String? =
        run(arrayOf(*command), timeoutSeconds)?.takeIf { it.ok }?.stdout

    /**
     * Run a PowerShell snippet and return its trimmed stdout. The snippet is written to
     * a temp `.ps1` in a private temp directory and run via `-File` with
     * `-ExecutionPolicy Bypass`. With [acceptPartialOnTimeout], the output captured
     * before a timeout is returned.
     */
    fun powershell(
        script: String,
        timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
        acceptPartialOnTimeout: Boolean = false,
    ): String? {
        val dir = try {
            Files.createTempDirectory("seldador-").toFile().also { it.deleteOnExit() }
        } catch (_: Exception) { return null }
        val file = try {
            File.createTempFile("probe-", ".ps1", dir).also { it.deleteOnExit() }
        } catch (_: Exception) { dir.delete(); return null }
        return try {
            // Silence progress records so they don't end up in the captured output.
            file.writeText("\$ProgressPreference = 'SilentlyContinue'\r\n" + script, Charsets.UTF_8)
            val cmd = arrayOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy", "Bypass",
                "-File", file.absolutePath,
            )
            val res = run(cmd, timeoutSeconds, allowPartialOnTimeout = acceptPartialOnTimeout)
            when {
                res == null -> null
                res.ok -> res.stdout.trim()
                // A timed-out run is accepted only when partial output was requested. A non-zero
                // exit without a timeout always yields null.
                res.timedOut && acceptPartialOnTimeout -> res.stdout.trim()
                else -> null
            }
        } catch (_: Exception) {
            null
        } finally {
            // This runs on every outcome, including timeout, so the script does not wait for JVM
            // exit to be deleted.
            runCatching { file.delete() }
            runCatching { dir.delete() }
        }
    }

    /**
     * Run a PowerShell snippet and parse its stdout as `key=value` rows. Each key maps
     * to an ordered list of non-blank values. Blank lines, rows without a key, and
     * rows starting with `#<` are skipped. Partial output after a timeout is accepted.
     */
    fun powershellKeyValues(script: String, timeoutSeconds: Long = 600L): Map<String, List<String>> {
        // The flag is cleared first so it reflects only truncation seen after this call starts.
        lastRunTruncated = false
        val out = powershell(script, timeoutSeconds, acceptPartialOnTimeout = true)
            ?: return emptyMap()
        val map = LinkedHashMap<String, MutableList<String>>()
        for (line in out.lineSequence()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#<")) continue
            val eq = t.indexOf('=')
            // This rejects rows with no '=' (index -1) and rows with an empty key (index 0).
            // "a=b=c" yields key "a" and value "b=c".
            if (eq <= 0) continue
            val v = t.substring(eq + 1).trim()
            if (v.isEmpty()) continue
            val key = t.substring(0, eq).trim()
            // Repeated keys accumulate in output order, and the LinkedHashMap keeps keys in
            // first-seen order.
            map.getOrPut(key) { mutableListOf() } += v
        }
        return map
    }

    /**
     * Read a file directly from disk without spawning a process, capped at
     * [MAX_OUTPUT_CHARS]. Returns null if it is not a readable file or on I/O failure.
     */
    fun readFile(path: String): String? = try {
        File(path).takeIf { it.isFile && it.canRead() }?.readText()?.take(MAX_OUTPUT_CHARS)
    } catch (_: Exception) {
        null
    }

    /** Normalize True/On/Enabled/Active/1 → true; False/Off/Disabled/Inactive/0 → false; else null. */
    fun parseBoolean(value: String?): Boolean? {
        // Null gives null. Surrounding whitespace and letter case are ignored.
        val v = value?.trim()?.lowercase() ?: return null
        return when (v) {
            "1", "true", "yes", "on", "enabled", "active", "enable" -> true
            "0", "false", "no", "off", "disabled", "inactive", "disable" -> false
            else -> null
        }
    }
}
