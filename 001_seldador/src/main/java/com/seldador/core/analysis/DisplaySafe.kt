/*
 * Names read from the machine (program names, publishers, autorun and service names, certificate
 * subjects) are chosen by whoever installed the thing. This makes them safe to show and to
 * compare: no hidden or direction-changing characters, no line breaks, no screen-filling length.
 */
package com.seldador.core.analysis

/**
 * Cleans an attacker-chosen name for display.
 */
object DisplaySafe {

    private const val MAX_CODE_POINTS = 200

    /**
     * Drops invisible format characters (bidi overrides and isolates, zero-width characters,
     * soft hyphens, tag characters), turns control characters and line or paragraph separators
     * into spaces, replaces a lone surrogate with U+FFFD, trims, and caps the length at
     * [MAX_CODE_POINTS] code points plus an ellipsis. A plain ASCII name or path comes back
     * unchanged; an empty one stays empty.
     */
    fun label(raw: String): String {
        val out = StringBuilder(minOf(raw.length, MAX_CODE_POINTS * 2))
        var count = 0
        var i = 0
        while (i < raw.length) {
            val cp = raw.codePointAt(i)
            i += Character.charCount(cp)
            val kept = when (Character.getType(cp).toByte()) {
                Character.FORMAT -> continue
                Character.CONTROL, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> ' '.code
                Character.SURROGATE -> 0xFFFD
                else -> cp
            }
            if (count == MAX_CODE_POINTS) { out.append('…'); break }
            out.appendCodePoint(kept)
            count++
        }
        return out.toString().trim()
    }
}
