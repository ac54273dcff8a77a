/*
 * Represents scan progress as exactly one of five sealed states, so a when expression over them
 * can be exhaustive without an else branch.
 */
package com.seldador.desktop

import com.seldador.core.ScanReport

/** UI state of the scan. */
sealed interface ScanUiState {
    data object FirstRun : ScanUiState
    data class Scanning(val step: String) : ScanUiState
    /**
     * previousScore and intelDate may be null, and both note lists default to empty, so callers
     * can leave them out.
     */
    data class Complete(
        val report: ScanReport,
        val previousScore: Int?,
        val intelDate: String?,
        val intelComplete: Boolean,
        val intelSynthetic: Boolean,
        val collectionCaveats: List<String> = emptyList(),
        val collectionNotes: List<String> = emptyList(),
    ) : ScanUiState
    data class Failed(val message: String) : ScanUiState
    data class Unsupported(val osName: String) : ScanUiState
}
