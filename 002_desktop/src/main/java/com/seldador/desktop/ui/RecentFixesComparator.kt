package com.seldador.desktop.ui

import com.seldador.desktop.remediate.FixJournal

/** Recent-fixes ordering: newest first by `at`. */
class RecentFixesComparator : Comparator<FixJournal.Entry> {
    /**
     * Comparing b to a gives descending order. Equal times return 0.
     */
    override fun compare(a: FixJournal.Entry, b: FixJournal.Entry): Int = compareValues(b.at, a.at)
}
