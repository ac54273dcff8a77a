/*
 * Checks that UrlAnalyzer turns pasted text into a verdict, the host it read, the registrable
 * domain and a display form. It uses two small tables built in the test: the first holds blocked
 * domains and the second listed sites. Subdomain, look-alike, punycode, userinfo and script cases
 * are checked. Each address that cannot be read or checked must come back UNKNOWN with no host
 * instead of SAFE.
 */
package com.seldador.core.analysis

import com.seldador.core.filters.SortedHashSet64
import com.seldador.core.model.LinkVerdict
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UrlAnalyzerTest {
    /**
     * Builds a table with write and then parse, so the analyzer gets the parsed form rather than a
     * plain list of names.
     */
    private fun table(vararg names: String) = SortedHashSet64.parse(SortedHashSet64.write(names.toList()))
    private val analyzer = UrlAnalyzer(table("evil.example"), table("paypal.com"))

    @Test
    fun `blocklisted, look-alike and listed sites get their verdicts`() {
        val blocked = analyzer.analyze("https://login.evil.example/start")
        assertEquals(LinkVerdict.DANGEROUS, blocked.verdict)
        assertEquals("evil.example", blocked.registrableDomain)
        assertTrue(blocked.signals.any { it.id == "blocklisted" })

        // No scheme is given, and the digit 1 in place of l is enough to name PayPal and mark the
        // link suspicious. The domain is still reported as the one actually typed.
        val digit = analyzer.analyze("www.paypa1.com/signin")
        assertEquals(LinkVerdict.SUSPICIOUS, digit.verdict)
        assertEquals("PayPal", digit.impersonatedBrand)
        assertEquals("paypa1.com", digit.registrableDomain)

        // A Cyrillic "а" in place of the Latin one is shown in its plain (punycode) form.
        val cyrillic = analyzer.analyze("https://\u0430pple.com/")
        assertEquals(LinkVerdict.DANGEROUS, cyrillic.verdict)
        assertEquals("xn--pple-43d.com", cyrillic.displayHost)
        assertEquals("Apple", cyrillic.impersonatedBrand)

        // Everything before @ is userinfo, so the host is the IP literal after it, which has no
        // registrable domain.
        val userinfo = analyzer.analyze("http://paypal.com.account-check.example@203.0.113.9/")
        assertEquals("203.0.113.9", userinfo.host)
        assertNull(userinfo.registrableDomain)
        assertEquals(LinkVerdict.DANGEROUS, userinfo.verdict)

        val listed = analyzer.analyze("https://www.paypal.com/signin")
        assertEquals(LinkVerdict.SAFE, listed.verdict)
        assertEquals(0, listed.riskScore)
    }

    @Test
    fun `an address it cannot read or check is never reported safe`() {
        for (text in listOf("not a link", "mailto:someone@example.org", "https:///path-only")) {
            val r = analyzer.analyze(text)
            assertEquals(LinkVerdict.UNKNOWN, r.verdict, text)
            assertNull(r.host, text)
            assertNull(r.displayHost, text)
        }
        assertEquals(LinkVerdict.DANGEROUS, analyzer.analyze("javascript:alert(1)").verdict)
        assertEquals(LinkVerdict.UNKNOWN, analyzer.analyze("https://bit.ly/3abcd").verdict)
        // With no tables nothing can be listed, so a readable address still ends UNKNOWN while its
        // host is reported.
        val unlisted = UrlAnalyzer(null, null).analyze("https://example.org/")
        assertEquals(LinkVerdict.UNKNOWN, unlisted.verdict)
        assertEquals("example.org", unlisted.host)
    }
}
