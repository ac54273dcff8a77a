/*
 * Models the full-PC scan screen as one of a fixed set of states: idle, preparing, unavailable
 * with a reason, running through a drive list, or done with per-drive outcomes.
 */
package com.seldador.desktop

import com.seldador.desktop.collect.FullPcScan

/** UI state of the full-PC scan. */
sealed interface FullScanUiState {
    data object Idle : FullScanUiState
    data object Preparing : FullScanUiState
    data class Unavailable(val reason: String) : FullScanUiState
    data class Running(
        val drives: List<FullPcScan.Drive>,
        val current: Int,                  // index of drive being scanned
        val startedAtMillis: Long,
        val finished: List<Pair<FullPcScan.Drive, FullPcScan.DriveOutcome>>,
    ) : FullScanUiState
    data class Done(
        val results: List<Pair<FullPcScan.Drive, FullPcScan.DriveOutcome>>,
        val elapsedMillis: Long,
        val cancelled: Boolean,
    ) : FullScanUiState {
        val threats get() = results.count { it.second is FullPcScan.DriveOutcome.Threats }
        val notScanned get() = results.count { it.second is FullPcScan.DriveOutcome.NotScanned }
        /**
         * True only if the scan was not cancelled, has at least one result, and every outcome
         * equals Clean, so an empty result list gives false.
         */
        val allClean get() = !cancelled && results.isNotEmpty() &&
            results.all { it.second == FullPcScan.DriveOutcome.Clean }
    }
}
