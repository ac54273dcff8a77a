/*
 * Checks IsoDate: isValid accepts a real leap day and rejects a non-leap 29 February, an unpadded
 * month and a trailing time; daysBetween counts signed days, negative backwards, and gives null
 * for an impossible date.
 */
package com.seldador.core.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IsoDateTest {
    @Test
    fun `only real dates in yyyy-MM-dd shape are valid, and days between them count across months and years`() {
        assertTrue(IsoDate.isValid("2024-02-29"))
        for (bad in listOf("2023-02-29", "2024-4-01", "2024-04-01T00:00")) {
            assertFalse(IsoDate.isValid(bad), bad)
        }
        assertEquals(366L, IsoDate.daysBetween("2024-01-01", "2025-01-01"))
        assertEquals(-2L, IsoDate.daysBetween("2024-03-01", "2024-02-28"))
        assertNull(IsoDate.daysBetween("2024-02-30", "2024-03-01"))
    }
}
