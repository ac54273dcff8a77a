/*
 * Converts between JSON text and JsonValue trees. The builders wrap Kotlin values, and write()
 * walks a tree recursively into one StringBuilder. parseOrNull() runs a recursive-descent Parser
 * whose methods share its single cursor pos: each starts on the character that opens its value and
 * leaves pos just past what it consumed. Every parse error becomes null instead of an exception,
 * and numbers pass through Double both ways.
 */
package com.seldador.core.json

/**
 * Reads and writes JSON. [write] gives one line per value, keeps object key order and prints
 * whole numbers without a fraction, for line-based files and JSON-RPC.
 */
object Json {
    /**
     * linkedMapOf keeps the argument order; with a repeated key, the later value wins at the first
     * key's position.
     */
    fun obj(vararg pairs: Pair<String, JsonValue>): JsonValue = JsonValue.Obj(linkedMapOf(*pairs))
    fun arr(items: List<JsonValue>): JsonValue = JsonValue.Arr(items)
    fun str(s: String): JsonValue = JsonValue.Str(s)
    /**
     * Every Int is exact as a Double, and number() prints it back without a fraction, so num(3)
     * writes 3.
     */
    fun num(n: Int): JsonValue = JsonValue.Num(n.toDouble())
    fun bool(b: Boolean): JsonValue = JsonValue.Bool(b)

    /** Compact JSON on a single line. */
    fun write(v: JsonValue): String = StringBuilder().also { write(v, it) }.toString()

    private fun write(v: JsonValue, out: StringBuilder) {
        when (v) {
            JsonValue.Null -> out.append("null")
            is JsonValue.Bool -> out.append(v.value)
            is JsonValue.Num -> out.append(number(v.value))
            is JsonValue.Str -> quote(v.value, out)
            is JsonValue.Arr -> {
                out.append('[')
                v.items.forEachIndexed { i, item -> if (i > 0) out.append(','); write(item, out) }
                out.append(']')
            }
            is JsonValue.Obj -> {
                out.append('{')
                var first = true
                for ((k, x) in v.fields) {
                    if (!first) out.append(',')
                    first = false
                    quote(k, out); out.append(':'); write(x, out)
                }
                out.append('}')
            }
        }
    }

    private fun number(d: Double): String = when {
        // NaN and infinities have no JSON form, so they are written as null.
        d.isNaN() || d.isInfinite() -> "null"
        // Whole values under 1e18 in magnitude fit in a Long and print as 3 rather than 3.0;
        // larger ones, such as 1e20, keep Double.toString's 1.0E20.
        d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e18 -> d.toLong().toString()
        else -> d.toString()
    }

    private fun quote(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    out.append("\\u").append(String.format("%04x", c.code))
                } else out.append(c)
            }
        }
        out.append('"')
    }

    /** The value in [text], or null when it is not exactly one well-formed JSON value. */
    fun parseOrNull(text: String): JsonValue? = try {
        val p = Parser(text)
        val v = p.value()
        // Only whitespace may follow the value, so "1 2" or "[] x" gives null.
        p.skipSpace()
        if (p.pos == text.length) v else null
    } catch (e: Exception) {
        null
    } catch (e: StackOverflowError) {
        null
    }

    private class Parser(val s: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < s.length && s[pos].let { it == ' ' || it == '\t' || it == '\n' || it == '\r' }) pos++
        }

        private fun fail(): Nothing = throw IllegalArgumentException("bad JSON at $pos")

        private fun expect(word: String) {
            // A literal needs only its own letters at pos, so truex passes here and then fails at
            // the stray x.
            if (!s.startsWith(word, pos)) fail()
            pos += word.length
        }

        fun value(): JsonValue {
            skipSpace()
            if (pos >= s.length) fail()
            // Any other character is left to num(), which fails on anything that is not a number.
            return when (s[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JsonValue.Str(string())
                't' -> { expect("true"); JsonValue.Bool(true) }
                'f' -> { expect("false"); JsonValue.Bool(false) }
                'n' -> { expect("null"); JsonValue.Null }
                else -> num()
            }
        }

        private fun obj(): JsonValue {
            pos++
            val fields = LinkedHashMap<String, JsonValue>()
            skipSpace()
            // The empty object is handled here. After that every round needs a key, so a trailing
            // comma such as {"a":1,} fails at the quote check.
            if (pos < s.length && s[pos] == '}') { pos++; return JsonValue.Obj(fields) }
            while (true) {
                skipSpace()
                if (pos >= s.length || s[pos] != '"') fail()
                val k = string()
                skipSpace()
                expect(":")
                // A repeated key replaces the earlier value but keeps its place.
                fields[k] = value()
                skipSpace()
                if (pos >= s.length) fail()
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return JsonValue.Obj(fields)
                    else -> fail()
                }
            }
        }

        private fun arr(): JsonValue {
            pos++
            val items = ArrayList<JsonValue>()
            skipSpace()
            // As with objects, [1,] fails: value() after the comma meets ] and num() rejects it.
            if (pos < s.length && s[pos] == ']') { pos++; return JsonValue.Arr(items) }
            while (true) {
                items.add(value())
                skipSpace()
                if (pos >= s.length) fail()
                when (s[pos++]) {
                    ',' -> continue
                    ']' -> return JsonValue.Arr(items)
                    else -> fail()
                }
            }
        }

        private fun string(): String {
            pos++
            val sb = StringBuilder()
            while (true) {
                if (pos >= s.length) fail()
                val c = s[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (pos >= s.length) fail()
                        when (s[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > s.length) fail()
                                val hex = s.substring(pos, pos + 4)
                                if (!hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) fail()
                                sb.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> fail()
                        }
                    }
                    c < ' ' -> fail()
                    else -> sb.append(c)
                }
            }
        }

        private fun num(): JsonValue {
            val start = pos
            // The grammar is an optional minus, then 0 alone or 1-9 with more digits. So +1 and .5
            // fail here, and in 01 the leftover 1 makes the caller fail or return null.
            if (pos < s.length && s[pos] == '-') pos++
            if (pos < s.length && s[pos] == '0') pos++
            else if (pos < s.length && s[pos] in '1'..'9') digits() else fail()
            // A fraction or exponent needs at least one digit: 1. and 1e fail, while -0.5e+3 reads
            // as -500.0.
            if (pos < s.length && s[pos] == '.') { pos++; if (digits() == 0) fail() }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                pos++
                if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                if (digits() == 0) fail()
            }
            return JsonValue.Num(s.substring(start, pos).toDouble())
        }

        /**
         * Returns how many digits were consumed, so callers can demand at least one.
         */
        private fun digits(): Int {
            val start = pos
            while (pos < s.length && s[pos] in '0'..'9') pos++
            return pos - start
        }
    }
}
