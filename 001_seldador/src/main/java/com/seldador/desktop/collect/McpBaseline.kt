/*
 * Keeps a properties file of MCP server fingerprints in the settings folder and reports which
 * named entries changed since the previous scan. Each call loads the store, compares, merges the
 * new values in, and writes back only when something differed. Names missing from a scan stay in
 * the store.
 */
package com.seldador.desktop.collect

import com.seldador.desktop.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Remembers a fingerprint for each MCP server entry from the last scan, so a
 * changed entry under the same name can be reported. Only fingerprints live in
 * the store, which stays on this machine.
 */
object McpBaseline {

    private fun file(): File = File(Settings.file().parentFile, "mcp-baseline.conf")

    /**
     * Compare this scan's entries against the stored ones, then remember them.
     * Returns the names whose recorded entry changed since last time, never the
     * entries themselves.
     */
    fun compareAndRemember(current: Map<String, String>, store: File = file()): List<String> {
        // An empty scan returns here and leaves the store untouched.
        if (current.isEmpty()) return emptyList()
        val props = Properties()
        // An unreadable store is treated as empty, so every entry looks new.
        val loaded = runCatching { if (store.isFile) FileInputStream(store).use { props.load(it) } }.isSuccess
        // A name counts as changed only if it was stored before with a different value, so the
        // first scan reports nothing. For example, a stored "a=1" and a current "a=2" yield ["a"],
        // while a new "b" is stored but not reported.
        val changed = current.filter { (name, fp) -> props.getProperty(name)?.let { it != fp } == true }
            .keys
            .sorted()
        // Store the new fingerprints, but never over a store that failed to load, whose other names
        // would be lost. A failed write is ignored.
        var dirty = false
        for ((name, fp) in current) {
            if (props.getProperty(name) != fp) { props.setProperty(name, fp); dirty = true }
        }
        if (dirty && loaded) runCatching {
            store.parentFile?.mkdirs()
            FileOutputStream(store).use { props.store(it, "Seldador: MCP server entry fingerprints. Local only, no keys stored.") }
        }
        return changed
    }
}
