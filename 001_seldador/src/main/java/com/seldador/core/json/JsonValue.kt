package com.seldador.core.json

/**
 * A parsed or built JSON value. [get] gives Kotlin null for a missing key and [Null] for a key
 * whose value is JSON null.
 */
sealed class JsonValue {
    object Null : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    data class Num(val value: Double) : JsonValue()
    data class Str(val value: String) : JsonValue()
    data class Arr(val items: List<JsonValue>) : JsonValue()
    data class Obj(val fields: Map<String, JsonValue>) : JsonValue()

    /** The value under [key] of an object; null when absent or when this is not an object. */
    operator fun get(key: String): JsonValue? = (this as? Obj)?.fields?.get(key)

    val asString: String? get() = (this as? Str)?.value
    val asBool: Boolean? get() = (this as? Bool)?.value
    val asArray: List<JsonValue>? get() = (this as? Arr)?.items

    /** A whole number within Int range; null for anything else. */
    val asInt: Int?
        get() {
            val v = (this as? Num)?.value ?: return null
            return if (v % 1.0 == 0.0 && v >= Int.MIN_VALUE && v <= Int.MAX_VALUE) v.toInt() else null
        }
}
