/*
 * Loads the bundled threat-intelligence corpus and checks that it is complete and marked synthetic
 * in its manifest. It also checks that the corpus answers password, malware-hash, domain and
 * driver lookups, both directly and through a dated snapshot.
 */
package com.seldador.desktop.collect

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopIntelTest {
    @Test
    fun `the bundled corpus loads and answers lookups`() {
        val intel = DesktopIntel.load()
        assertTrue(intel.isComplete())
        assertEquals(true, intel.manifest?.synthetic)
        assertEquals(true, intel.isPasswordBreached("123456"))
        assertEquals(false, intel.isPasswordBreached("correct horse battery staple 42"))
        // The EICAR test file's hash, written in upper case with surrounding space.
        assertEquals(true, intel.isKnownMalware(" 275A021BBFB6489E54D471899F7DB9D1663FC695EC2FE2A2C4538AABF651FD0F "))
        assertEquals(true, intel.domainBlocklist()?.contains("phishing.example"))
        // A snapshot taken on the manifest's own build date is expected to report zero days of
        // staleness.
        val snapshot = intel.snapshot(intel.manifest!!.builtOn)
        assertEquals(0, snapshot.stalenessDays)
        // The driver check is an optional function on the snapshot, so a corpus without it gives
        // null rather than false.
        assertEquals(true, snapshot.isVulnerableDriver?.invoke("cbad9a89d5e0603a4f3b1e63032c8649ca7261d30379f7cb9a7af05b99d54158"))
    }
}
