package com.seldador.desktop

import java.io.File

/** UI preferences, saved to and loaded from the settings file. */
data class Settings(
    val reduceMotion: Boolean = false,
    val theme: ThemeChoice = ThemeChoice.LIGHT,
    val textScale: Float = 1.0f,
    /** The last photo folder used, if any. */
    val lastPhotoFolder: String? = null,
    /** Whether scan history is kept in history.jsonl beside the settings file.
     *  Off by default. */
    val keepHistory: Boolean = false,
    /** Whether AI fixes are allowed. Off by default. */
    val allowAiFixes: Boolean = false,
) {
    enum class ThemeChoice { SYSTEM, LIGHT, DARK }

    /** The serialised settings file: UI preferences only, no scan results,
     *  no scores, no findings, nothing that identifies this machine. */
    fun serialise(): String = buildString {
        appendLine("# Seldador settings. UI preferences only.")
        appendLine("#")
        appendLine("# This file holds preferences only: no scan results, no scores, no findings")
        appendLine("# and nothing identifying this machine. Scan history, if you turn it on, is")
        appendLine("# kept in history.jsonl beside this file. Fixes applied with Seldador are")
        appendLine("# logged in fixes.jsonl beside it, with what each replaced, so they can be")
        appendLine("# undone. Delete any of them at any time; the app starts again with defaults.")
        appendLine()
        appendLine("reduceMotion=$reduceMotion")
        // Written lowercase; load matches theme names ignoring case, so this round-trips.
        appendLine("theme=${theme.name.lowercase()}")
        appendLine("textScale=$textScale")
        // A null folder writes no line. Load reads a missing or blank value back as null.
        lastPhotoFolder?.let { appendLine("lastPhotoFolder=$it") }
        appendLine("keepHistory=$keepHistory")
        appendLine("allowAiFixes=$allowAiFixes")
    }

    companion object {
        /** Where the settings file lives for this platform. */
        fun file(): File {
            // Without user.home, paths resolve against the working directory.
            val home = System.getProperty("user.home") ?: "."
            val os = (System.getProperty("os.name") ?: "").lowercase()
            val dir = when {
                // When APPDATA is unset, the null falls through to ~/.seldador.
                os.contains("win") -> System.getenv("APPDATA")?.let { File(it, "Seldador") }
                os.contains("mac") || os.contains("darwin") -> File(home, "Library/Application Support/Seldador")
                else -> System.getenv("XDG_CONFIG_HOME")?.let { File(it, "seldador") }
                    ?: File(home, ".config/seldador")
            } ?: File(home, ".seldador")
            return File(dir, "settings.conf")
        }

        /** Load the settings, or the defaults when the file is missing or a
         *  value will not parse. Never throws. */
        fun load(): Settings = runCatching {
            val f = file()
            if (!f.isFile) return@runCatching Settings()
            val kv = f.readLines().mapNotNull { line ->
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("#")) return@mapNotNull null
                val i = t.indexOf('=')
                // Lines with no '=' or an empty key are skipped. Splitting at the first '=' lets a
                // value such as a folder path contain '='. If a key repeats, toMap keeps the last
                // one.
                if (i <= 0) null else t.substring(0, i) to t.substring(i + 1)
            }.toMap()
            Settings(
                reduceMotion = kv["reduceMotion"]?.toBooleanStrictOrNull() ?: false,
                theme = kv["theme"]?.let { v ->
                    ThemeChoice.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }
                } ?: ThemeChoice.LIGHT,
                textScale = (kv["textScale"]?.toFloatOrNull() ?: 1f).coerceIn(0.8f, 2.0f),
                lastPhotoFolder = kv["lastPhotoFolder"]?.takeIf { it.isNotBlank() },
                keepHistory = kv["keepHistory"]?.toBooleanStrictOrNull() ?: false,
                allowAiFixes = kv["allowAiFixes"]?.toBooleanStrictOrNull() ?: false,
            )
        }.getOrDefault(Settings())

        /** Save the settings, creating the folder if needed. Returns false
         *  rather than throwing. */
        fun save(settings: Settings): Boolean = runCatching {
            val f = file()
            f.parentFile?.mkdirs()
            f.writeText(settings.serialise())
        }.isSuccess
    }
}
