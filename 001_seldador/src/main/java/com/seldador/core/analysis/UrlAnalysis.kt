package com.seldador.core.analysis

import com.seldador.core.model.LinkVerdict

/**
 * What the link check read from one address.
 *
 * @property host the site name as written (lowercase), or null when no site could be read.
 * @property displayHost the name to show: its plain ASCII (punycode) form when it has other
 *   letters, which exposes look-alikes.
 * @property registrableDomain the site the link would actually reach (the part a person can
 *   register, such as example.co.uk); null for a bare IP address.
 * @property impersonatedBrand the brand the address seems to imitate, if any.
 * @property riskScore the signals' weights added up, at most 100.
 */
data class UrlAnalysis(
    val verdict: LinkVerdict,
    val host: String?,
    val displayHost: String?,
    val registrableDomain: String?,
    val impersonatedBrand: String?,
    val riskScore: Int,
    val signals: List<UrlSignal>,
)
