package com.seldador.core.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit

/** Calendar dates written as yyyy-MM-dd. */
object IsoDate {
    private val format = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)

    private fun parse(s: String): LocalDate? = runCatching { LocalDate.parse(s, format) }.getOrNull()

    /** True for a real date in exactly the yyyy-MM-dd shape. */
    fun isValid(s: String): Boolean = parse(s) != null

    /** Days from [from] to [to], negative when [from] is later; null when either is not a valid date. */
    fun daysBetween(from: String, to: String): Long? {
        val a = parse(from) ?: return null
        val b = parse(to) ?: return null
        return ChronoUnit.DAYS.between(a, b)
    }
}
