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
        assertEquals(2022, EolCatalog.match("Microsoft .NET Core Runtime - 3.1.32 (x64)", "3.1.32.31915")?.endedYear)
        val current = listOf(
            "Google Chrome" to "128.0.6613.120", "Mozilla Firefox" to "130.0", "7-Zip" to "24.08",
            "Visual Studio Code" to "1.93.1", "Notepad++" to "8.6.9", "Spotify" to "1.2.45", "coolutility" to "1.0",
            "Python 3.12.1 (64-bit)" to "3.12.1150.0", "Node.js" to "22.9.0", "QuickTime Player" to null,
        )
        current.forEach { (name, version) -> assertNull(EolCatalog.match(name, version), name) }
    }
}
