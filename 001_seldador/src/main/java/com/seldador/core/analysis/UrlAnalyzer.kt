/*
 * The link check reads the address as text and never visits, resolves or fetches it: no
 * java.net.URL (whose equals and hashCode look the host up), no InetAddress. Each warning sign
 * adds a weight; the sum is the risk score and picks the verdict.
 */
package com.seldador.core.analysis

import com.seldador.core.filters.SortedHashSet64
import com.seldador.core.model.LinkVerdict
import java.net.IDN

/**
 * Checks a link against the offline lists and for the usual tricks: look-alike and brand names,
 * an `@` before the real site, bare IP addresses, link shorteners, script addresses.
 *
 * @param blocklist known bad domains; null when not bundled, which makes a quiet result UNKNOWN.
 * @param allowlist well-known good domains; a listed site (not also blocklisted) is SAFE.
 */
class UrlAnalyzer(private val blocklist: SortedHashSet64?, private val allowlist: SortedHashSet64?) {

    /**
     * Blocklisted or a score of 70 and above is DANGEROUS, 30 and above SUSPICIOUS. Below that,
     * an address with no readable site, a shortener, or a check without the blocklist is
     * UNKNOWN, and anything else SAFE.
     */
    fun analyze(url: String): UrlAnalysis {
        // Backslashes become slashes so https:\\host\path splits into site and path at the same
        // places as it would with forward slashes.
        val text = url.trim().replace('\\', '/')
        val signals = mutableListOf<UrlSignal>()
        // A leading word and colon counts as a scheme only when "//" follows, or when the word has
        // no dot and what follows is not a port. So example.com:8080/x and localhost:8080 give
        // scheme null, while mailto:x gives mailto.
        val schemeMatch = SCHEME.find(text)
        val scheme = schemeMatch?.groupValues?.get(1)?.lowercase()?.takeIf {
            val after = schemeMatch.groupValues[2]
            after.startsWith("//") || ('.' !in it && !PORT_START.matches(after))
        }
        // A script address stops here with no site and weight 80, which result() turns into
        // DANGEROUS.
        if (scheme in SCRIPT_SCHEMES) {
            signals += UrlSignal("script-scheme", 80, "A $scheme: address runs code or carries its own content instead of opening a site.")
            return result(null, null, null, null, signals, blocklisted = false)
        }
        // A scheme not followed by "//", such as mailto:, leaves no site and ends with no signals,
        // so the verdict is UNKNOWN. The prefix test ignores case because only the scheme was
        // lowercased, not the text.
        val rest = when {
            scheme == null -> text
            text.startsWith("$scheme://", ignoreCase = true) -> text.substring(scheme.length + 3)
            else -> return result(null, null, null, null, signals, blocklisted = false)
        }
        // The site ends at the first /, ? or #; path keeps the rest, query and fragment included.
        val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        val path = rest.substring(authority.length)
        val userinfo = authority.substringBeforeLast('@', "")
        val hostPort = authority.substringAfterLast('@')
        // A bracketed IPv6 host holds colons itself, so its port is taken only after "]:":
        // [::1]:8443 gives [::1] and 8443. Other hosts split at the last colon, and a host with no
        // colon leaves the port empty.
        val (rawHost, port) = if (hostPort.startsWith("[")) {
            hostPort.substringBefore(']') + "]" to hostPort.substringAfter("]:", "")
        } else {
            hostPort.substringBeforeLast(':') to hostPort.substringAfterLast(':', "")
        }
        // This is the form the list writer stores, so Example.COM. is looked up as example.com.
        val host = rawHost.lowercase().trimEnd('.')
        // A host that toAscii() rejects ends the check with no site: score 0, verdict UNKNOWN.
        val ascii = (if (host.startsWith("[")) host.takeIf { it.endsWith("]") } else toAscii(host))
            ?: return result(null, null, null, null, signals, blocklisted = false)
        val unicode = runCatching { IDN.toUnicode(ascii, IDN.ALLOW_UNASSIGNED) }.getOrDefault(host)
        // Undotted, hex or octal numbers such as 2130706433 or 0x7f.1 also count as IP addresses.
        val ip = host.startsWith("[") || IPV4_LIKE.matches(ascii)

        val labels = ascii.split('.')
        val registrable = if (ip) null else registrable(labels)
        // Every parent name down to (not including) the bare ending: a.b.example.com checks
        // a.b.example.com, b.example.com and example.com.
        val names = if (ip) listOf(ascii) else labels.indices.take(maxOf(1, labels.size - 1)).map { labels.drop(it).joinToString(".") }
        // Names are looked up at every parent level, so a listed example.com also covers its
        // subdomains; a bare IP is looked up as written.
        val blocklisted = blocklist != null && names.any(blocklist::contains)
        // An allowlisted site returns SAFE with score 0 at once and skips every later check. A
        // name on both lists goes on through the checks as blocklisted.
        if (!blocklisted && allowlist != null && names.any(allowlist::contains)) {
            return UrlAnalysis(LinkVerdict.SAFE, host, display(host, ascii), registrable, null, 0, emptyList())
        }
        // At weight 100 the score reaches its cap, and result() makes any blocklisted address
        // DANGEROUS whatever the score.
        if (blocklisted) {
            signals += UrlSignal("blocklisted", 100, "$ascii is on Seldador's offline list of known bad sites.")
        }
        if (userinfo.isNotEmpty()) {
            signals += UrlSignal("userinfo", 40, "Everything before the @ is ignored: this link goes to $ascii, not to \u201c${DisplaySafe.label(userinfo)}\u201d.")
        }
        if (ip) {
            signals += UrlSignal("ip-address", 35, "The address is a bare IP number instead of a name, which hides who runs the site.")
        }
        if (unicode.split('.').any(::imitatesLatin)) {
            signals += UrlSignal("lookalike-letters", 40, "The name mixes in letters from another alphabet that look like ordinary ones; written plainly it is $ascii.")
        }
        var brand: String? = null
        if (registrable != null) {
            // label is the leftmost part of the registrable name. For login.examp1e.co.uk the
            // registrable name is examp1e.co.uk, regLabels is 3 of 4 labels, and label is examp1e.
            val regLabels = registrable.count { it == '.' } + 1
            val label = unicode.split('.').let { it[it.size - regLabels] }
            // Official means the label is the brand itself, or the registrable name is one of that
            // brand's listed other domains; an official brand raises neither brand signal.
            val official = { b: String -> label == b || registrable in (BRANDS[b]?.second ?: emptySet()) }
            // The first brand in map order wins if the label's skeleton equals it, or if brand and
            // label are both 6 or more characters and one edit apart. Shorter brands match only
            // through the skeleton.
            BRANDS.keys.firstOrNull { b -> !official(b) && (skeleton(label) == b || (b.length >= 6 && label.length >= 6 && oneEditApart(label, b))) }?.let { b ->
                brand = BRANDS.getValue(b).first
                signals += UrlSignal("lookalike-name", 35, "$registrable is spelled to look like ${BRANDS.getValue(b).first}, but it is a different site.")
            }
            // The part before an @ counts too: https://paypal.com@other.example imitates PayPal.
            val tokens = (labels + userinfo.lowercase().split('.', ':', '@')).flatMap { it.split('-') }.toSet()
            // Tokens must equal a brand key exactly, so a brand run into other letters without a
            // hyphen or dot is missed here. When both brand checks fire, the look-alike brand is
            // the one reported and both weights add up.
            BRANDS.keys.firstOrNull { b -> b in tokens && !official(b) }?.let { b ->
                brand = brand ?: BRANDS.getValue(b).first
                signals += UrlSignal("brand-in-name", 45, "\u201c$b\u201d appears in the address, but the site is $registrable, which does not belong to ${BRANDS.getValue(b).first}.")
            }
            // Weight 20 alone stays below 30, and result() then reports UNKNOWN for a shortener
            // instead of SAFE.
            if (registrable in SHORTENERS) {
                signals += UrlSignal("shortener", 20, "$registrable is a link shortener: the real destination stays hidden until the link is followed.")
            }
            if (labels.last() in RISKY_ENDINGS) {
                signals += UrlSignal("risky-ending", 15, "The .${labels.last()} ending is cheap and often used for throwaway scam sites.")
            }
            // Only the parts left of the registrable name count: a.b.c.example.com has 5 labels
            // minus 2, which is 3, enough to fire.
            if (labels.size - regLabels >= 3) {
                signals += UrlSignal("deep-subdomains", 10, "The real site, $registrable, is buried under ${labels.size - regLabels} extra name parts.")
            }
        }
        if (scheme == "http") {
            signals += UrlSignal("no-encryption", 10, "The link does not use an encrypted connection (http, not https).")
        }
        // A port is not flagged when it is its scheme's default, but any port on an address
        // without a scheme is, so example.com:80 adds 10.
        if (port.isNotEmpty() && !(scheme == "http" && port == "80") && !(scheme == "https" && port == "443")) {
            signals += UrlSignal("unusual-port", 10, "The link names an unusual port ($port).")
        }
        if (unicode.count { it == '-' } >= 3) {
            signals += UrlSignal("many-hyphens", 10, "The name strings several words together with hyphens, a common pattern in fake sites.")
        }
        // The words match as substrings over host and path together, so accounts or updated in the
        // path count as well.
        if (LURE.containsMatchIn(unicode + path.lowercase())) {
            signals += UrlSignal("lure-words", 10, "The address uses words such as login, verify or account that phishing links rely on.")
        }
        // The extension must end the path once query and fragment are cut off: /setup.EXE?x=1
        // matches, /setup.exe/page does not.
        if (EXECUTABLE.containsMatchIn(path.substringBefore('?').substringBefore('#'))) {
            signals += UrlSignal("executable", 25, "The link downloads a program or script file.")
        }
        return result(host, display(host, ascii), registrable, brand, signals, blocklisted, shortener = registrable in SHORTENERS)
    }

    private fun result(
        host: String?,
        displayHost: String?,
        registrable: String?,
        brand: String?,
        signals: MutableList<UrlSignal>,
        blocklisted: Boolean,
        shortener: Boolean = false,
    ): UrlAnalysis {
        // Weights are summed and capped at 100. With thresholds at 70 and 30, an @ prefix plus a
        // brand token (40 + 45) is already DANGEROUS.
        val score = minOf(100, signals.sumOf { it.weight })
        // The thresholds are checked first, so a shortener or an address with no site that scores
        // 30 or more keeps that verdict rather than UNKNOWN.
        val verdict = when {
            blocklisted || score >= 70 -> LinkVerdict.DANGEROUS
            score >= 30 -> LinkVerdict.SUSPICIOUS
            host == null || shortener -> LinkVerdict.UNKNOWN
            // This note is added after scoring, at weight 0, so it only explains an otherwise
            // quiet result; it goes into the list the caller passed in.
            blocklist == null -> {
                signals += UrlSignal("no-blocklist", 0, "Seldador's offline list of known bad sites is not bundled in this build, so this address could not be checked against it.")
                LinkVerdict.UNKNOWN
            }
            else -> LinkVerdict.SAFE
        }
        return UrlAnalysis(verdict, host, displayHost, registrable, brand, score, signals)
    }

    private companion object {
        val SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):(.*)$", RegexOption.DOT_MATCHES_ALL)
        val PORT_START = Regex("^\\d+(?:[/?#].*)?$", RegexOption.DOT_MATCHES_ALL)
        val SCRIPT_SCHEMES = setOf("javascript", "data", "vbscript")
        /** Dotted, decimal, hex or octal forms a browser reads as an IPv4 address. */
        val IPV4_LIKE = Regex("^(?:0x[0-9a-f]*|\\d+)(?:\\.(?:0x[0-9a-f]*|\\d+)){0,3}$")
        /**
         * After IDN conversion the host must be ASCII letters, digits, _ and - in non-empty dotted
         * labels, so a space or a..b fails.
         */
        val HOST = Regex("^[a-z0-9_-]+(?:\\.[a-z0-9_-]+)*$")
        val LURE = Regex("log-?in|sign-?in|verify|account|update|secure|wallet|password|unlock|confirm|banking")
        val EXECUTABLE = Regex("\\.(?:exe|msi|scr|bat|cmd|pif|js|jse|vbs|vbe|ps1|hta|jar|apk|dmg|pkg|iso|lnk)$", RegexOption.IGNORE_CASE)

        /** Two-part endings under which names are registered (example.co.uk, user.github.io). */
        val MULTI_PART_ENDINGS = setOf(
            "co.uk", "org.uk", "ac.uk", "gov.uk", "me.uk", "com.au", "net.au", "org.au", "gov.au", "co.nz",
            "co.jp", "ne.jp", "or.jp", "co.kr", "com.br", "com.cn", "com.hk", "com.tw", "com.mx", "com.ar",
            "co.in", "co.za", "com.tr", "com.sg", "com.my", "co.id", "com.ua",
            "github.io", "gitlab.io", "blogspot.com", "herokuapp.com", "netlify.app", "vercel.app", "pages.dev",
            "workers.dev", "web.app", "firebaseapp.com", "azurewebsites.net", "cloudfront.net", "appspot.com",
            "glitch.me", "wixsite.com", "weebly.com", "000webhostapp.com", "ngrok.io", "duckdns.org", "r2.dev",
        )
        val SHORTENERS = setOf(
            "bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly", "is.gd", "v.gd", "buff.ly", "rebrand.ly", "cutt.ly",
            "shorturl.at", "tiny.cc", "rb.gy", "t.ly", "lnkd.in", "bit.do", "s.id", "qrco.de",
        )
        val RISKY_ENDINGS = setOf("zip", "mov", "tk", "ml", "ga", "cf", "gq", "top", "xyz", "click", "country", "rest", "cam", "icu", "cfd", "sbs")

        /** Brand name in an address → its display name and the other domains it owns. */
        val BRANDS: Map<String, Pair<String, Set<String>>> = mapOf(
            "paypal" to ("PayPal" to emptySet()),
            "apple" to ("Apple" to setOf("icloud.com")),
            "icloud" to ("Apple iCloud" to setOf("apple.com")),
            "microsoft" to ("Microsoft" to setOf("live.com", "outlook.com", "office.com", "microsoftonline.com")),
            "outlook" to ("Microsoft Outlook" to setOf("live.com", "office.com", "microsoft.com")),
            "office365" to ("Microsoft 365" to setOf("office.com", "microsoft.com", "microsoftonline.com")),
            "google" to ("Google" to setOf("gmail.com", "youtube.com", "google-analytics.com")),
            "gmail" to ("Gmail" to setOf("google.com")),
            "amazon" to ("Amazon" to setOf("amazonaws.com")),
            "netflix" to ("Netflix" to emptySet()),
            "facebook" to ("Facebook" to setOf("fb.com", "meta.com")),
            "instagram" to ("Instagram" to emptySet()),
            "whatsapp" to ("WhatsApp" to emptySet()),
            "linkedin" to ("LinkedIn" to emptySet()),
            "dropbox" to ("Dropbox" to emptySet()),
            "docusign" to ("DocuSign" to emptySet()),
            "coinbase" to ("Coinbase" to emptySet()),
            "metamask" to ("MetaMask" to emptySet()),
            "ebay" to ("eBay" to emptySet()),
            "adobe" to ("Adobe" to emptySet()),
            "dhl" to ("DHL" to emptySet()),
            "fedex" to ("FedEx" to emptySet()),
            "usps" to ("USPS" to emptySet()),
            "chase" to ("Chase" to emptySet()),
            "wellsfargo" to ("Wells Fargo" to emptySet()),
            "bankofamerica" to ("Bank of America" to setOf("bofa.com")),
        )

        /** Letters from other alphabets that look like Latin ones, and digit stand-ins. */
        val CONFUSABLE = mapOf(
            'а' to 'a', 'е' to 'e', 'о' to 'o', 'р' to 'p', 'с' to 'c', 'у' to 'y', 'х' to 'x', 'і' to 'i',
            'ј' to 'j', 'ѕ' to 's', 'ԁ' to 'd', 'ӏ' to 'l', 'һ' to 'h', 'ո' to 'n', 'ս' to 'u', 'ο' to 'o',
            'α' to 'a', 'ν' to 'v', 'ι' to 'i', 'κ' to 'k', 'τ' to 't', 'ρ' to 'p',
            '0' to 'o', '1' to 'l', '3' to 'e', '5' to 's',
        )

        /**
         * IDN.toASCII gives the xn-- form of non-ASCII labels and throws IllegalArgumentException
         * on labels it cannot convert, which becomes null. A dotless name that is not IPv4-like,
         * such as localhost, also becomes null.
         */
        fun toAscii(host: String): String? = try {
            IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).takeIf { HOST.matches(it) && ('.' in it || IPV4_LIKE.matches(it)) }
        } catch (_: IllegalArgumentException) {
            null
        }

        /**
         * Three labels are kept when there are at least three and the last two form a listed
         * ending. So shop.example.co.uk gives example.co.uk, user.github.io stays whole, and a
         * bare co.uk stays co.uk.
         */
        fun registrable(labels: List<String>): String {
            val n = if (labels.size >= 3 && labels.takeLast(2).joinToString(".") in MULTI_PART_ENDINGS) 3 else 2
            return labels.takeLast(n).joinToString(".")
        }

        fun display(host: String, ascii: String): String = DisplaySafe.label(if (host == ascii) host else ascii)

        /**
         * Each character becomes its Latin look-alike, then rn becomes m and vv becomes w: examp1e
         * gives example, and g00d gives good.
         */
        fun skeleton(label: String): String =
            label.map { CONFUSABLE[it] ?: it }.joinToString("").replace("rn", "m").replace("vv", "w")

        /**
         * A label that mixes Latin with another alphabet's letters, or is written entirely in
         * another alphabet's letters that all pass for Latin ones.
         */
        fun imitatesLatin(label: String): Boolean {
            val scripts = label.filter(Char::isLetter).map { Character.UnicodeScript.of(it.code) }.toSet()
            val foreign = scripts.any { it != Character.UnicodeScript.LATIN }
            // True for Latin mixed with another script, or for an all-foreign label whose every
            // character maps to ASCII through the table. Digits and hyphens are not letters and
            // add no script.
            return foreign && (Character.UnicodeScript.LATIN in scripts || skeleton(label).all { it.code < 128 })
        }

        /** One letter inserted, removed, changed, or two neighbours swapped. */
        fun oneEditApart(a: String, b: String): Boolean {
            // Equal strings fail at once, so an exact brand never counts as a misspelling.
            if (a == b || kotlin.math.abs(a.length - b.length) > 1) return false
            var i = 0
            // i stops at the first difference, and each case then compares the tails. abcdef
            // against abcdf stops at 4 with tails f and f, which is one deletion. abcdfe against
            // abcdef has tails e and f, but f and e are swapped neighbours with equal empty rests,
            // which is one swap.
            while (i < minOf(a.length, b.length) && a[i] == b[i]) i++
            return when {
                a.length > b.length -> a.substring(i + 1) == b.substring(i)
                a.length < b.length -> a.substring(i) == b.substring(i + 1)
                else -> a.substring(i + 1) == b.substring(i + 1) ||
                    (i + 1 < a.length && a[i] == b[i + 1] && a[i + 1] == b[i] && a.substring(i + 2) == b.substring(i + 2))
            }
        }
    }
}
