package com.seldador.desktop

import com.seldador.core.model.DesktopFacts

/**
 * Turns the PowerShell collector's self-reported gaps into plain caveats for the report and the UI.
 * All of it is a pure function of [DesktopFacts].
 *
 * The distinction it draws matters more than the wording: a caveat means **"this part was not
 * examined,"** never **"this part is fine."** A bounded or partial pass must not read as a clean
 * one.
 */
object CollectionReport {

    /**
     * Caveats that withhold the score. Any one of them is enough for [scoreWithheld] to be true.
     * Returns an empty list when [d] is null.
     */
    fun caveats(d: DesktopFacts?): List<String> = buildList {
        // A null facts object yields no caveats, so scoreWithheld(null) is false: missing facts do
        // not withhold the score here.
        if (d == null) return@buildList

        // The scan itself did not run to completion: everything after the stopping point reads as
        // "not examined," so an incomplete scan does not look like a clean one.
        if (d.collectionCompleted == false) add(
            "The system probe did not run to the end, so this report covers only what it reached " +
                "before stopping. Anything it never asked about is shown as not checked rather than as a pass.",
        )

        // Both flags are compared explicitly, so a null flag adds no caveat. Only a reported false
        // for completion or true for truncation does.
        if (d.collectionTruncated == true) add(
            "The probe produced more output than Seldador reads in one pass and was cut short. " +
                "The checks asked last are the ones missing.",
        )

        // Places where self-starting programs are registered but could not be read.
        d.autoRunSourcesUnread?.takeIf { it.isNotEmpty() }?.let { sources ->
            add(
                "Programs that start themselves were read from every place except " +
                    "${sources.joinToString(", ")}. Those may hold entries not listed here.",
            )
        }

        // Restricted PowerShell blocks several of the collection queries. Worth saying so it
        // is not mistaken for a quiet computer.
        d.probeLanguageMode?.let { mode ->
            if (!mode.equals("FullLanguage", ignoreCase = true)) add(
                "PowerShell is restricted to $mode on this computer, which blocks some of the queries " +
                    "Seldador uses. The affected checks report as not checked.",
            )
        }
    }

    /**
     * A note rather than a reason to withhold. Kept separate so it can be shown without blocking the
     * number — see [caveats].
     */
    fun notes(d: DesktopFacts?): List<String> = buildList {
        if (d == null) return@buildList
        // An empty list counts the same as null. Unread keys go to notes, not caveats, so unlike
        // unread sources they never withhold the score. One key reads "one registry key"; three
        // read "3 registry keys".
        d.autoRunKeysUnread?.takeIf { it.isNotEmpty() }?.let { keys ->
            add(
                "Windows would not let a normal user open ${keys.size.let { n ->
                    if (n == 1) "one registry key" else "$n registry keys"
                }} where programs can be set to start: ${keys.joinToString(", ")}. " +
                    "Everything else in those places was read. A hijack could hide in a key that cannot " +
                    "be opened, so it is named here rather than counted as clean; running Seldador as " +
                    "administrator would read it.",
            )
        }
    }

    /** Whether any report-blocking caveat is present. */
    fun scoreWithheld(d: DesktopFacts?): Boolean = caveats(d).isNotEmpty()
}
