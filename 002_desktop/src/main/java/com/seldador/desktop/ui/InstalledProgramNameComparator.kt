/*
 * Orders installed programs alphabetically by name, ignoring letter case.
 */
package com.seldador.desktop.ui

import com.seldador.core.model.InstalledProgram

private class InstalledProgramNameComparator : Comparator<InstalledProgram> {
    /**
     * Names that differ only in case compare as equal.
     */
    override fun compare(a: InstalledProgram, b: InstalledProgram): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
