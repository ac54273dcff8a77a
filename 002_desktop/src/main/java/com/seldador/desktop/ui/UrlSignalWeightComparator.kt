/*
 * Orders UrlSignal values so the heaviest weight sorts first.
 */
package com.seldador.desktop.ui

import com.seldador.core.analysis.UrlSignal

private class UrlSignalWeightComparator : Comparator<UrlSignal> {
    /**
     * With a at weight 3 and b at 5, the result is positive, so b sorts first.
     */
    override fun compare(a: UrlSignal, b: UrlSignal): Int {
        // Sort descending by weight
        return b.weight.compareTo(a.weight)
    }
}
