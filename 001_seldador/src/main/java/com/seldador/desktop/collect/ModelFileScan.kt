/*
 * Finds pickle-format model files under a set of directory roots and reports which of them
 * reference deny-listed modules or callables, without ever running the pickle. scan walks each
 * root to its depth limit and passes every file with a listed extension to importsOf. importsOf
 * sends raw bytes, or the bytes of zip entries, through readCapped into pickleImports, which walks
 * the opcode stream. The module.name strings it collects are matched by isDangerous, and matching
 * files go into a Result together with a count of the files that parsed.
 */
package com.seldador.desktop.collect

import com.seldador.core.model.UnsafeModelFile

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Walks common model locations and lists the globals each pickle file would import,
 * parsed statically from the opcode stream without loading it, flagging files that
 * reference dangerous modules or callables.
 */
object ModelFileScan {
    /**
     * scanned counts only files whose bytes parsed as a pickle, while unsafe holds each flagged
     * path with at most eight sorted, distinct matches.
     */
    data class Result(val scanned: Int, val unsafe: List<UnsafeModelFile>)

    private val PICKLE_EXT = setOf("pkl", "pickle", "pt", "pth", "bin", "ckpt", "joblib", "dat")
    /**
     * MAX_FILES caps the parsed files across all roots together, and MAX_PICKLE_BYTES caps the
     * bytes read from each raw file or zip entry.
     */
    private const val MAX_FILES = 400
    private const val MAX_PICKLE_BYTES = 64L * 1024 * 1024

    /**
     * Each pair is a root and the maxDepth given to walkTopDown; USERPROFILE takes priority, and
     * user.home is used when it is unset.
     */
    fun defaultRoots(): List<Pair<File, Int>> {
        val home = System.getenv("USERPROFILE")?.let(::File) ?: File(System.getProperty("user.home"))
        return listOf(
            File(home, "Downloads") to 3,
            File(home, "Desktop") to 3,
            File(home, "Documents") to 4,
            File(home, ".cache/huggingface") to 8,
            File(home, ".cache/torch") to 6,
            File(home, "AppData/Local/ComfyUI") to 6,
            File(home, "ComfyUI/models") to 5,
        )
    }

    fun scan(roots: List<Pair<File, Int>> = defaultRoots()): Result {
        var scanned = 0
        val unsafe = mutableListOf<UnsafeModelFile>()
        for ((root, depth) in roots) {
            if (!root.isDirectory) continue
            // Directories named node_modules or starting with .git are not entered, and the
            // extension check ignores case, so model.PT counts.
            val files = root.walkTopDown().maxDepth(depth)
                .onEnter { !it.name.startsWith(".git") && it.name != "node_modules" }
                .filter { it.isFile && it.extension.lowercase() in PICKLE_EXT }
            for (f in files) {
                // Once the cap is reached, the remaining files are passed over without being
                // opened, though the walk itself goes on.
                if (scanned >= MAX_FILES) continue
                // A read or zip error, or a null from importsOf, skips the file without counting
                // it.
                val imports = runCatching { importsOf(f) }.getOrNull() ?: continue
                scanned++
                val bad = imports.filter { isDangerous(it) }.distinct().sorted()
                if (bad.isNotEmpty()) unsafe += UnsafeModelFile(f.absolutePath, bad.take(8))
            }
        }
        return Result(scanned, unsafe)
    }

    // Entries ending in '.' are module prefixes (the bare module name matches too);
    // the others are exact callables (or their attributes).
    private val DANGEROUS = listOf(
        "os.", "posix.", "nt.", "subprocess.", "pty.", "commands.", "shutil.",
        "socket.", "ssl.", "requests.", "urllib.", "http.", "httplib.", "ftplib.",
        "smtplib.", "telnetlib.", "webbrowser.",
        "ctypes.", "cffi.", "importlib.", "imp.", "runpy.", "code.", "codeop.",
        "pickle.", "_pickle.", "marshal.", "types.", "sys.", "multiprocessing.",
        "asyncio.subprocess", "pip.", "setuptools.",
        "builtins.eval", "builtins.exec", "builtins.compile", "builtins.__import__", "builtins.open",
        "builtins.getattr", "builtins.setattr", "builtins.globals", "builtins.breakpoint", "builtins.input",
        "__builtin__.eval", "__builtin__.exec", "__builtin__.compile", "__builtin__.__import__",
        "__builtin__.open", "__builtin__.getattr", "__builtin__.execfile", "__builtin__.file",
        "operator.attrgetter", "operator.methodcaller", "functools.partial",
        "numpy.load", "torch.load", "joblib.load", "dill.", "cloudpickle.",
    )

    /**
     * For a prefix entry such as os., both os.system and os match but osx.path does not; for an
     * exact entry such as builtins.eval, builtins.eval.x matches but builtins.evaluate does not.
     */
    fun isDangerous(ref: String): Boolean {
        val r = ref.trim()
        return DANGEROUS.any { d ->
            if (d.endsWith(".")) r.startsWith(d) || r == d.dropLast(1)
            else r == d || r.startsWith("$d.")
        }
    }

    /**
     * Imports of a raw pickle file, or of up to 20 `.pkl` / `/data` entries of a zip archive.
     * Returns null when nothing could be parsed as a pickle.
     */
    fun importsOf(f: File): List<String>? {
        // Only the first two bytes are checked: a PK header sends the file down the zip path, and
        // anything else is parsed as a raw pickle.
        val head = f.inputStream().use { it.readNBytes(4) }
        return if (head.size >= 2 && head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
            ZipFile(f).use { zip ->
                var any = false
                val out = mutableListOf<String>()
                zip.entries().asSequence()
                    .filter { it.name.endsWith(".pkl") || it.name.endsWith("/data") }
                    .take(20)
                    .forEach { e -> zip.getInputStream(e).use { s -> pickleImports(readCapped(s))?.also { any = true; out += it } } }
                // any is set when at least one entry parsed, so an archive whose pickles hold no
                // globals yields an empty list rather than null.
                if (any) out else null
            }
        } else {
            f.inputStream().use { pickleImports(readCapped(it)) }
        }
    }

    /**
     * Reads in 64 KiB chunks until the stream ends or the total reaches the cap, so the last chunk
     * may carry it slightly past the cap.
     */
    private fun readCapped(s: InputStream): ByteArray {
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        var total = 0L
        while (total < MAX_PICKLE_BYTES) {
            val n = s.read(chunk)
            if (n < 0) break
            buf.write(chunk, 0, n)
            total += n
        }
        return buf.toByteArray()
    }

    /**
     * Walks the pickle opcode stream, collecting every `module.name` referenced by
     * GLOBAL, INST or STACK_GLOBAL. The last eight pushed strings and the memo are
     * tracked so STACK_GLOBAL can name its operands. An unknown opcode stops the walk.
     * Returns null when the bytes don't start like a pickle, or when nothing was found
     * and no STOP was reached.
     */
    fun pickleImports(b: ByteArray): List<String>? {
        if (b.isEmpty()) return null
        val first = b[0].toInt() and 0xff
        // The first byte must be the PROTO opcode or one of the listed characters, so other files
        // are rejected before any walk.
        if (first != 0x80 && first.toChar() !in "(]}cN") return null
        val out = mutableListOf<String>()
        // strings is a bounded window of recent string pushes, and memo maps indices to strings
        // only, which is all STACK_GLOBAL needs.
        val strings = ArrayDeque<String>()
        val memo = HashMap<Long, String>()
        var memoized = 0L
        var pos = 0
        var sawStop = false
        // Reads n bytes at pos as a little-endian unsigned value without moving pos; for example,
        // 0x10 0x01 with n = 2 gives 0x0110 = 272.
        fun u(n: Int): Long { var v = 0L; for (k in 0 until n) v = v or ((b[pos + k].toLong() and 0xff) shl (8 * k)); return v }
        fun push(s: String) { strings.addLast(s); if (strings.size > 8) strings.removeFirst() }
        // Reads a w-byte length, moves pos past it and throws when the length exceeds what is
        // left; with 10 bytes and pos 5, a length of 6 is rejected.
        fun len(w: Int): Int { val n = u(w); pos += w; if (n < 0 || n > b.size - pos) throw IndexOutOfBoundsException(); return n.toInt() }
        // Returns the text up to the next newline and moves pos past that newline.
        fun line(): String { val st = pos; while (pos < b.size && b[pos] != '\n'.code.toByte()) pos++; return String(b, st, pos - st, Charsets.ISO_8859_1).also { pos++ } }
        try {
            loop@ while (pos < b.size) {
                val op = b[pos++].toInt() and 0xff
                when (op) {
                    0x8c -> { val n = len(1); push(String(b, pos, n, Charsets.UTF_8)); pos += n } // SHORT_BINUNICODE
                    0x8d -> { val n = len(8); push(String(b, pos, n, Charsets.UTF_8)); pos += n } // BINUNICODE8
                    0x8e -> { val n = len(8); pos += n } // BINBYTES8
                    0x96 -> { val n = len(8); pos += n } // BYTEARRAY8
                    0x58 -> { val n = len(4); push(String(b, pos, n, Charsets.UTF_8)); pos += n } // BINUNICODE
                    0x8a -> { val n = len(1); pos += n } // LONG1
                    0x8b -> { val n = len(4); pos += n } // LONG4
                    0x55 -> { val n = len(1); push(String(b, pos, n, Charsets.ISO_8859_1)); pos += n } // SHORT_BINSTRING
                    0x54 -> { val n = len(4); push(String(b, pos, n, Charsets.ISO_8859_1)); pos += n } // BINSTRING
                    0x42 -> { val n = len(4); pos += n } // BINBYTES
                    0x43 -> { val n = len(1); pos += n } // SHORT_BINBYTES
                    // Quote characters are stripped from both ends of the line.
                    0x53, 0x56 -> push(line().trim('\'', '"')) // STRING / UNICODE
                    0x46, 0x49, 0x4c, 0x50 -> line() // FLOAT / INT / LONG / PERSID
                    0x82 -> { pos++ } // EXT1
                    0x83 -> { pos += 2 } // EXT2
                    0x84 -> { pos += 4 } // EXT4
                    0x93 -> { // STACK_GLOBAL
                        val n = strings.removeLastOrNull()
                        val m = strings.removeLastOrNull()
                        // If torch._utils and then _rebuild_tensor_v2 were pushed, the result is
                        // torch._utils._rebuild_tensor_v2; with fewer than two strings in the
                        // window it records ?.?, so the reference is still counted.
                        out += if (m != null && n != null) m + "." + n else "?.?"
                    }
                    // The new key is the count of MEMOIZEs so far, whether or not a string was recorded.
                    0x94 -> { strings.lastOrNull()?.let { memo[memoized] = it }; memoized++ } // MEMOIZE
                    0x71 -> { val k = u(1); pos++; strings.lastOrNull()?.let { memo[k] = it } } // BINPUT
                    0x72 -> { val k = u(4); pos += 4; strings.lastOrNull()?.let { memo[k] = it } } // LONG_BINPUT
                    0x68 -> { memo[u(1)]?.let { push(it) }; pos++ } // BINGET
                    0x6a -> { memo[u(4)]?.let { push(it) }; pos += 4 } // LONG_BINGET
                    0x67 -> { line().toLongOrNull()?.let { k -> memo[k]?.let { push(it) } } } // GET (text)
                    0x70 -> { val k = line().toLongOrNull(); if (k != null && strings.isNotEmpty()) memo[k] = strings.last() } // PUT (text)
                    0x80 -> pos++ // PROTO
                    0x95 -> pos += 8 // FRAME
                    // These opcodes carry fixed 1-, 2- and 4-byte operands, which are skipped.
                    0x4b -> pos++; 0x4d -> pos += 2; 0x4a -> pos += 4
                    // The module line is read first and then the name line, giving module.name.
                    0x63, 0x69 -> out += line() + "." + line() // GLOBAL / INST
                    0x47 -> pos += 8 // BINFLOAT
                    0x2e -> sawStop = true // STOP
                    // These opcodes carry no inline operand, so nothing is skipped.
                    0x28, 0x29, 0x30, 0x31, 0x32, 0x4e, 0x51, 0x52, 0x5d, 0x61, 0x62, 0x64, 0x65, 0x6c, 0x6f,
                    0x73, 0x74, 0x75, 0x7d, 0x81, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8f, 0x90, 0x91, 0x92, 0x97, 0x98 -> Unit
                    else -> break@loop
                }
            }
        } catch (_: IndexOutOfBoundsException) { // truncated or malformed stream: keep what was parsed
        } catch (_: NegativeArraySizeException) {}
        // A stream that reached STOP with no globals returns an empty list, which still counts as
        // parsed; null means neither a global nor STOP was found.
        return if (out.isEmpty() && !sawStop) null else out
    }
}
