/*
 * Checks that SortedHashSet64.parse and BloomFilter.parse throw IllegalArgumentException on
 * damaged bytes, rather than returning a table that would answer lookups wrongly.
 */
package com.seldador.core.filters

import kotlin.test.Test
import kotlin.test.assertFailsWith

class FiltersTest {
    @Test
    fun `a corrupt table throws instead of answering`() {
        val set = SortedHashSet64.write(listOf("a.example", "b.example"))
        // Swap the two keys so they are out of order.
        val unsorted = set.copyOf().also { b -> for (i in 0 until 8) b[9 + i] = set[17 + i].also { b[17 + i] = set[9 + i] } }
        for (bad in listOf(set.copyOf(set.size - 1), unsorted, "SH65".toByteArray() + set.copyOfRange(4, set.size), ByteArray(3))) {
            assertFailsWith<IllegalArgumentException> { SortedHashSet64.parse(bad) }
        }
        val bloom = BloomFilter.write(listOf("123456"))
        for (bad in listOf(bloom.copyOf(bloom.size - 1), bloom.copyOf().also { it[4] = 0 }, ByteArray(0))) {
            assertFailsWith<IllegalArgumentException> { BloomFilter.parse(bad) }
        }
    }
}
