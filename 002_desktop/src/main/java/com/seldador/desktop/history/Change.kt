package com.seldador.desktop.history

/**
 * The difference between two scans:
 *
 *  - [resolved]: findings that were present in the earlier scan but are
 *    gone in the later one.
 *  - [appeared]: findings present in the later scan but not in the
 *    earlier one.
 *  - [unchanged]: findings present in both.
 */
data class Change(
    val resolved: List<SnapFinding>,
    val appeared: List<SnapFinding>,
    val unchanged: List<SnapFinding>,
)
