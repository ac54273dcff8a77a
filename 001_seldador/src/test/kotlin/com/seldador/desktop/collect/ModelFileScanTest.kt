/*
 * Checks that ModelFileScan.pickleImports counts a memoized dict when it resolves a module name
 * fetched by memo index, and that it lists imports in stream order.
 */
package com.seldador.desktop.collect

import kotlin.test.Test
import kotlin.test.assertEquals

class ModelFileScanTest {

    @Test
    fun `a memoized dict before the first string keeps the memo indices of later strings`() {
        // PROTO 4, EMPTY_DICT MEMOIZE(0), "os" MEMOIZE(1), "system" MEMOIZE(2), STACK_GLOBAL MEMOIZE(3),
        // BINGET 1 ("os"), "getcwd", STACK_GLOBAL, STOP.
        val b = byteArrayOf(0x80.toByte(), 4, 0x7d, 0x94.toByte()) +
            short("os") + 0x94.toByte() + short("system") + 0x94.toByte() + 0x93.toByte() + 0x94.toByte() +
            byteArrayOf(0x68, 1) + short("getcwd") + 0x93.toByte() + 0x2e
        assertEquals(listOf("os.system", "os.getcwd"), ModelFileScan.pickleImports(b))
    }

    /**
     * A marker byte, then one length byte taken from s.length (equal to the byte count for ASCII),
     * then the bytes.
     */
    private fun short(s: String) = byteArrayOf(0x8c.toByte(), s.length.toByte()) + s.toByteArray()
}
