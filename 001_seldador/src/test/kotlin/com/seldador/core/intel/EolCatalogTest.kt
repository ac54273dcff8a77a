package com.seldador.core.intel

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class EolCatalogTest {
    @Test
    fun `programs past support get their end year and current ones none`() {
        assertEquals(2020, EolCatalog.match("Adobe Flash Player ActiveX", "32.0.0.465")?.endedYear)
        assertEquals(EolCatalog.Entry("Python 3.8", 2024), EolCatalog.match("Python 3.8.10 (64-bit)", "3.8.10150.0"))
        assertEquals(2023, EolCatalog.match("Node.js", "16.20.2")?.endedYear)
        // No line, a line whose release is still supported, and a near miss of a line's name.
        val current = listOf(
            "Google Chrome" to "128.0.6613.120", "Python 3.12.1 (64-bit)" to "3.12.1150.0", "QuickTime Player" to null,
        )
        current.forEach { (name, version) -> assertNull(EolCatalog.match(name, version), name) }
    }
}
