/*
 * Holds the app's preferences as an immutable value and moves them to and from one text file. save
 * turns a Settings into text with serialise and writes it to the path from file(); load reads that
 * path back through a small line parser into a new Settings. Both calls resolve the path again
 * each time, from system properties and environment variables, so they agree only while those stay
 * the same. Nothing is cached between calls.
 */
package com.seldador.desktop

import java.io.File

/**
 * User preferences, stored as a plain `key=value` file.
 *
 * Only the fields below are read back: unknown keys are dropped, and a value
 * that cannot be parsed falls back to its default. Any failure while loading
 * yields the defaults; any failure while saving is reported as `false`.
 *
 * The file lives in the per-user config directory: `APPDATA` on Windows,
 * Application Support on macOS, `XDG_CONFIG_HOME` (or `~/.config`) otherwise,
 * falling back to `~/.seldador`.
 */
data class Settings(
    val reduceMotion: Boolean = false,
    val theme: ThemeChoice = ThemeChoice.LIGHT,
    val textScale: Float = 1.0f,
    val lastPhotoFolder: String? = null,
    val keepHistory: Boolean = false,
    val allowAiFixes: Boolean = false,
    val weeklyCheckup: Boolean = false
) {
    /**
     * Written as the lowercase name and matched case-insensitively on load, so "dark", "Dark" and
     * "DARK" all read back as DARK.
     */
    enum class ThemeChoice { SYSTEM, LIGHT, DARK }

    /** The text written to the settings file. */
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
        appendLine("theme=${theme.name.lowercase()}")
        appendLine("textScale=$textScale")
        // A null folder writes no line, and a missing or blank value loads back as null, so null
        // round-trips.
        lastPhotoFolder?.let { appendLine("lastPhotoFolder=$it") }
        appendLine("keepHistory=$keepHistory")
        appendLine("allowAiFixes=$allowAiFixes")
        appendLine("weeklyCheckup=$weeklyCheckup")
    }

    companion object {
        /** The file this app writes and reads. */
        fun file(): File {
            val home = System.getProperty("user.home") ?: "."
            val os = (System.getProperty("os.name") ?: "").lowercase()
            val dir = when {
                // Only this branch can yield null, when APPDATA is unset; the elvis below then
                // picks ~/.seldador.
                os.contains("win") -> System.getenv("APPDATA")?.let { File(it, "Seldador") }
                os.contains("mac") || os.contains("darwin") ->
                    File(home, "Library/Application Support/Seldador")
                else -> {
                    val xdg = System.getenv("XDG_CONFIG_HOME")
                    if (xdg != null) File(xdg, "seldador") else File(home, ".config/seldador")
                }
            } ?: File(home, ".seldador")
            return File(dir, "settings.conf")
        }

        /**
         * Never throws: any key it does not recognise is ignored, any value it
         * cannot parse falls back to its default, and any failure yields the
         * defaults.
         */
        fun load(): Settings {
            return try {
                val f = file()
                // This return leaves load directly, so a missing file gives the defaults without
                // reading anything.
                if (!f.isFile) return Settings()
                val kv = f.readLines()
                    .mapNotNull { line ->
                        val t = line.trim()
                        if (t.isEmpty() || t.startsWith("#")) null
                        else t.indexOf('=').takeIf { it > 0 }?.let { t.substring(0, it) to t.substring(it + 1) }
                    }
                    .toMap()
                Settings(
                    reduceMotion = kv["reduceMotion"]?.toBooleanStrictOrNull() ?: false,
                    theme = kv["theme"]?.let { v ->
                        ThemeChoice.entries.firstOrNull { it.name.equals(v, true) } ?: ThemeChoice.LIGHT
                    } ?: ThemeChoice.LIGHT,
                    textScale = (kv["textScale"]?.toFloatOrNull() ?: 1.0f).coerceIn(0.8f, 2.0f),
                    lastPhotoFolder = kv["lastPhotoFolder"]?.takeIf { it.isNotBlank() },
                    keepHistory = kv["keepHistory"]?.toBooleanStrictOrNull() ?: false,
                    allowAiFixes = kv["allowAiFixes"]?.toBooleanStrictOrNull() ?: false,
                    weeklyCheckup = kv["weeklyCheckup"]?.toBooleanStrictOrNull() ?: false
                )
            } catch (_: Throwable) {
                Settings()
            }
        }

        /** Returns false on any failure. */
        fun save(settings: Settings): Boolean {
            return try {
                val f = file()
                // The result of mkdirs is ignored. If the folder still doesn't exist, writeText
                // throws and save returns false.
                f.parentFile?.mkdirs()
                // Replaces the whole file, so any keys or comments edited into it by hand are
                // lost.
                f.writeText(settings.serialise())
                true
            } catch (_: Throwable) {
                false
            }
        }
    }
}
