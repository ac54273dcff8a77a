/*
 * Public end-of-support dates of programs commonly found installed, matched by name (and the
 * version where the name does not carry it). Only products whose vendor's security support has
 * already ended are listed; the year is the year it ended.
 */
package com.seldador.core.intel

/**
 * Says whether an installed program is past its vendor's security support.
 */
object EolCatalog {

    data class Entry(val product: String, val endedYear: Int)

    /**
     * A product line: [pattern] is matched against "name<TAB>version"; its first group, when it
     * has one, picks the release in [years] and is appended to [product].
     */
    private class Line(val product: String, pattern: String, val years: Map<String, Int>) {
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
    }

    private fun ended(year: Int) = mapOf("" to year)

    private val LINES = listOf(
        Line("Adobe Flash Player", "^Adobe Flash Player\\b", ended(2020)),
        Line("Adobe Shockwave Player", "^Adobe Shockwave Player\\b", ended(2019)),
        Line("Microsoft Silverlight", "^Microsoft Silverlight\\b", ended(2021)),
        Line("QuickTime for Windows", "^QuickTime(?: \\d[^\\t]*)?\\t", ended(2016)),
        Line("Windows Essentials", "^Windows (?:Live|Essentials)\\b", ended(2017)),
        Line("Adobe Reader/Acrobat", "^Adobe (?:Reader|Acrobat) (XI|X)\\b", mapOf("X" to 2015, "XI" to 2017)),
        Line("Adobe Acrobat", "^Adobe Acrobat(?: Reader)? (2015|2017)\\b", mapOf("2015" to 2020, "2017" to 2022)),
        Line(
            "Microsoft Office", "^Microsoft Office\\b[^\\t]*\\b(2003|2007|2010|2013|2016|2019)\\b",
            mapOf("2003" to 2014, "2007" to 2017, "2010" to 2020, "2013" to 2023, "2016" to 2025, "2019" to 2025),
        ),
        Line(
            "Microsoft Visual C++ Redistributable", "^Microsoft Visual C\\+\\+ (2005|2008|2010|2012|2013)\\b",
            mapOf("2005" to 2016, "2008" to 2018, "2010" to 2020, "2012" to 2023, "2013" to 2024),
        ),
        Line("Java", "^Java(?:\\(TM\\))?(?: SE Development Kit| SE Runtime Environment)? ([67]) Update\\b", mapOf("6" to 2018, "7" to 2022)),
        Line(
            "Python", "^Python (\\d\\.\\d+)\\b",
            mapOf(
                "2.6" to 2013, "2.7" to 2020, "3.2" to 2016, "3.3" to 2017, "3.4" to 2019,
                "3.5" to 2020, "3.6" to 2021, "3.7" to 2023, "3.8" to 2024, "3.9" to 2025,
            ),
        ),
        Line("Node.js", "^Node\\.js\\t(\\d+)\\.", mapOf("10" to 2021, "12" to 2022, "14" to 2023, "16" to 2023, "18" to 2025)),
        Line(
            ".NET", "^Microsoft (?:\\.NET(?: Core)? (?:Runtime|SDK|Host)|Windows Desktop Runtime|ASP\\.NET Core)\\b.*?(\\d+\\.\\d+)\\.\\d+",
            mapOf(
                "1.0" to 2019, "1.1" to 2019, "2.0" to 2018, "2.1" to 2021, "2.2" to 2019,
                "3.0" to 2020, "3.1" to 2022, "5.0" to 2022, "6.0" to 2024, "7.0" to 2024,
            ),
        ),
    )

    /** The entry for a program past its security support, or null when none is known. */
    fun match(name: String, version: String?): Entry? {
        val subject = "${name.trim()}\t${version?.trim().orEmpty()}"
        for (line in LINES) {
            val found = line.regex.find(subject) ?: continue
            val release = found.groupValues.getOrElse(1) { "" }
            val year = line.years[release] ?: continue
            return Entry(if (release.isEmpty()) line.product else "${line.product} $release", year)
        }
        return null
    }
}
