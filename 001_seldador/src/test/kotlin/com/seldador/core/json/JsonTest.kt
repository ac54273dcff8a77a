/*
 * Checks Json writing and parsing. A value must serialize to a single line that parses back equal,
 * and any malformed text must make parseOrNull return null.
 */
package com.seldador.core.json

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame

class JsonTest {
    @Test
    fun `written value stays on one line, keeps whole numbers whole, parses back and tells a missing key from null`() {
        val v = Json.obj(
            "id" to Json.num(-32700),
            "undoes" to JsonValue.Null,
            "at" to JsonValue.Num(1_767_225_600_123.0),
            "text" to Json.str("two\nlines\t\"quoted\" \\ \u0001"),
            "ok" to Json.bool(true),
            "list" to Json.arr(listOf(Json.num(0), JsonValue.Null, Json.obj())),
        )
        val line = Json.write(v)
        assertFalse('\n' in line || '\r' in line, line)
        // Whole numbers print with no fraction part. Newline, tab and U+0001 are escaped, and that
        // escaping is what keeps the output on one line.
        assertEquals(
            """{"id":-32700,"undoes":null,"at":1767225600123,"text":"two\nlines\t\"quoted\" \\ \u0001","ok":true,"list":[0,null,{}]}""",
            line,
        )
        val parsed = Json.parseOrNull(line)!!
        assertEquals(v, parsed)
        // The number is beyond Int range but is held in a Double with no loss.
        assertEquals(1_767_225_600_123L, (parsed["at"] as JsonValue.Num).value.toLong())
        assertSame(JsonValue.Null, parsed["undoes"])
        // An absent key gives Kotlin null, while a key written as null gives JsonValue.Null.
        assertNull(parsed["method"])
    }

    @Test
    fun `malformed input gives null`() {
        // Covers a trailing comma, a missing colon, trailing text, an open string, a cut-off
        // literal and 100,000 nested brackets.
        for (bad in listOf("", """{"a":1,}""", """{"a" 1}""", "[1] x", "\"open", "tru", "[" .repeat(100_000))) {
            assertNull(Json.parseOrNull(bad), bad.take(20))
        }
    }
}
