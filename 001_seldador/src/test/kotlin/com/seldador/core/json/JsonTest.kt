package com.seldador.core.json

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame

class JsonTest {
    @Test
    fun `written value stays on one line, keeps whole numbers whole and parses back`() {
        val v = Json.obj(
            "id" to Json.num(-32700),
            "at" to JsonValue.Num(1_767_225_600_123.0),
            "text" to Json.str("two\nlines\t\"quoted\" \\ \u0001"),
            "ok" to Json.bool(true),
            "list" to Json.arr(listOf(Json.num(0), JsonValue.Null, Json.obj())),
        )
        val line = Json.write(v)
        assertFalse('\n' in line || '\r' in line, line)
        assertEquals(
            """{"id":-32700,"at":1767225600123,"text":"two\nlines\t\"quoted\" \\ \u0001","ok":true,"list":[0,null,{}]}""",
            line,
        )
        assertEquals(v, Json.parseOrNull(line))
        assertEquals(1_767_225_600_123L, (Json.parseOrNull(line)!!["at"] as JsonValue.Num).value.toLong())
    }

    @Test
    fun `get tells a missing key from an explicit null`() {
        val v = Json.parseOrNull("""{ "id": null, "params": {"name": "x"} }""")!!
        assertSame(JsonValue.Null, v["id"])
        assertNull(v["method"])
        assertEquals("x", v["params"]?.get("name")?.asString)
    }

    @Test
    fun `malformed input gives null`() {
        for (bad in listOf("", "{", """{"a":1,}""", """{"a" 1}""", "[1] x", "01", "\"open", "tru", "[" .repeat(100_000))) {
            assertNull(Json.parseOrNull(bad), bad.take(20))
        }
    }
}
