package com.seldador.desktop.remediate

/**
 * Builds PowerShell fix scripts from bundled `.ps1` resources and a [Target].
 * Target values are passed to the scripts as PowerShell string literals via [lit].
 */
object FixScripts {

    /** A PowerShell single-quoted literal: `'it''s'`. Rejects line breaks and NUL. */
    fun lit(s: String): String {
        // Throws IllegalArgumentException for NUL, CR or LF, so every literal stays on the single
        // header line compose writes.
        require(s.none { it == '\u0000' || it == '\r' || it == '\n' }) {
            "value contains a line break or NUL and will not be passed to a script"
        }
        // PowerShell also ends single-quoted strings at curly quotes, so each quote is doubled as
        // written. Example: it's becomes 'it''s'.
        return "'" + buildString { for (c in s) { if (c in SINGLE_QUOTES) append(c); append(c) } } + "'"
    }

    private val SINGLE_QUOTES = setOf('\'', '\u2018', '\u2019', '\u201A', '\u201B')

    /**
     * Example: mapOf("a" to "b") becomes @{ 'a' = 'b' }; keys go through lit as well.
     */
    private fun table(map: Map<String, String>): String =
        if (map.isEmpty()) "@{}"
        else map.entries.joinToString("; ", prefix = "@{ ", postfix = " }") { (k, v) -> "${lit(k)} = ${lit(v)}" }

    /**
     * One script: a generated metadata header, the shared prelude, then
     * the fix-specific body, wrapped so it reports `result=ok` or `result=error`.
     */
    fun compose(body: String, target: Target, before: Map<String, String> = emptyMap()): String = buildString {
        // The header comes before the prelude so the prelude and body can both read $Target and
        // $Before.
        append("\$Target = @{ RuleId = ").append(lit(target.ruleId))
        append("; Subject = ").append(lit(target.subject))
        append("; Evidence = ").append(table(target.evidence)).append(" }\r\n")
        append("\$Before = ").append(table(before)).append("\r\n")
        append(prelude.trimEnd()).append("\r\n")
        append("try {\r\n")
        append(body.trimEnd()).append("\r\n")
        // Reached only when the body finishes without a terminating error.
        append("  Write-Output 'result=ok'\r\n")
        append("} catch {\r\n")
        append("  Write-Output 'result=error'\r\n")
        // Line breaks are collapsed so parse reads the whole message as one error= line.
        append("  Write-Output ('error=' + (\$_.Exception.Message -replace '[\\r\\n]+', ' '))\r\n")
        append("}\r\n")
    }

    /**
     * Throws IllegalStateException when the resource is absent.
     */
    fun applyScript(fix: Fix, target: Target): String =
        compose(resource("${fix.script}.apply.ps1")
            ?: error("no apply script for ${fix.id}"), target)

    fun undoScript(fix: Fix, target: Target, before: Map<String, String>): String =
        compose(resource("${fix.script}.undo.ps1")
            ?: error("no undo script for ${fix.id}"), target, before)

    /** `_prelude.ps1`, shared by every script. */
    val prelude: String by lazy {
        resource("_prelude.ps1") ?: error("remediate/_prelude.ps1 is missing from the build")
    }

    fun resource(name: String): String? =
        FixScripts::class.java.getResource("/remediate/$name")?.readText()

    /** The script's result lines: what happened, and the restore values. */
    data class Output(
        val result: String?,
        val error: String?,
        val before: Map<String, String>,
        val after: Map<String, String>,
        /** Script-reported notes. */
        val notes: List<String>,
    )

    fun parse(lines: List<String>): Output {
        var result: String? = null
        var error: String? = null
        val before = mutableMapOf<String, String>()
        val after = mutableMapOf<String, String>()
        val notes = mutableListOf<String>()
        for (raw in lines) {
            // A byte order mark is removed only after leading whitespace has been trimmed.
            val line = raw.trim().removePrefix("\uFEFF") // strip a leading byte order mark
            val eq = line.indexOf('=')
            // Skips lines with no '=' or an empty key. The value keeps any later '=' characters.
            if (eq <= 0) continue
            val key = line.substring(0, eq)
            val value = line.substring(eq + 1)
            when {
                // A repeated key overwrites the earlier value, but notes accumulate.
                key == "result" -> result = value
                key == "error" -> error = value
                key == "note" -> notes += value
                key.startsWith("before.") -> before[key.removePrefix("before.")] = value
                key.startsWith("after.") -> after[key.removePrefix("after.")] = value
            }
        }
        return Output(result, error, before, after, notes)
    }
}
