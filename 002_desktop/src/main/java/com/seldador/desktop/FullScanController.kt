package com.seldador.desktop

import com.seldador.desktop.collect.FullPcScan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns a full-drive malware scan and exposes its progress as [state].
 *
 * Kept separate from [AppState], so a long scan is not entangled with settings writes and the
 * live telemetry loop.
 *
 * Lifecycle:
 *  - [start] launches one job. A second call while one is running is a no-op.
 *  - [cancel] marks the scan as cancelled and cancels the drive currently being scanned through its
 *    [FullPcScan.Handle]; the remaining drives are recorded as not scanned.
 */
class FullScanController(private val scope: CoroutineScope) {

    private val _state = MutableStateFlow<FullScanUiState>(FullScanUiState.Idle)
    val state: StateFlow<FullScanUiState> = _state

    private var job: Job? = null

    /** The running drive scan, kept so Cancel can reach the engine that is actually running. */
    @Volatile private var handle: FullPcScan.Handle? = null
    /** Set by [cancel]; checked before each drive and after each drive finishes. */
    @Volatile private var cancelled = false

    /**
     * Preparing counts as running, so a second start while the drives are still being planned is
     * also ignored.
     */
    val isRunning: Boolean
        get() = _state.value is FullScanUiState.Running || _state.value is FullScanUiState.Preparing

    /**
     * Plan and, if the host supports it, scan every local drive in the background.
     */
    fun start() {
        if (isRunning) return
        // This is reset so that a Cancel from an earlier scan does not stop this one at its first
        // drive.
        cancelled = false
        _state.value = FullScanUiState.Preparing
        job = scope.launch(Dispatchers.IO) {
            val plan = FullPcScan.plan()
            val drives = plan.drives
            if (!plan.canScan || drives == null) {
                _state.value = FullScanUiState.Unavailable(
                    when {
                        // The branches are checked in this order, so a missing scanner is reported
                        // even when Defender is also off.
                        plan.scannerPath == null ->
                            "Microsoft Defender's scanner is not on this computer, so there is nothing to read " +
                                "your files with. Nothing was scanned."
                        plan.defenderEnabled != true ->
                            "Microsoft Defender is switched off or replaced by another antivirus, so it will not " +
                                "scan on request. Nothing was scanned \u2014 run a full scan from your antivirus instead."
                        else -> "No local drives could be listed, so nothing was scanned."
                    },
                )
                return@launch
            }
            val scannerPath = plan.scannerPath!!

            val started = System.currentTimeMillis()
            // Drives already finished, so the screen can show earlier results while a later drive runs.
            val results = mutableListOf<Pair<FullPcScan.Drive, FullPcScan.DriveOutcome>>()

            // The loop never breaks on cancel. Every remaining drive is still recorded, so Done
            // lists every planned drive. With three drives and Cancel during the first, the first
            // is "stopped part-way" and the other two are "stopped before".
            for ((index, drive) in drives.withIndex()) {
                // Cooperative cancellation between drives.
                if (cancelled || !isActive) {
                    results += drive to FullPcScan.DriveOutcome.NotScanned("Stopped before this drive was reached.")
                    continue
                }
                // A snapshot is published so the state the UI holds does not change as results
                // grows.
                _state.value = FullScanUiState.Running(drives, index, started, results.toList())
                val outcome = FullPcScan.scanDrive(scannerPath, drive) { handle = it }
                // The handle is cleared once the drive returns, so a later cancel cannot reach a
                // drive that has already finished.
                handle = null
                // A drive that was running when Cancel arrived was stopped, not scanned.
                results += drive to (if (cancelled) {
                    // Once cancelled is set, the outcome is discarded even if the drive finished
                    // normally just before Cancel.
                    FullPcScan.DriveOutcome.NotScanned("Stopped part-way through, so this drive was not fully read.")
                } else outcome)
            }

            _state.value = FullScanUiState.Done(
                results,
                System.currentTimeMillis() - started,
                cancelled,
            )
        }
    }

    /** Stop the running drive. The job is not cancelled — [start]'s loop still records the stopped drives. */
    fun cancel() {
        // The flag is set before the engine is stopped, so when scanDrive returns because of this
        // cancel, the loop already sees it. If no drive is running, only the flag acts, at the
        // next drive.
        cancelled = true
        handle?.cancel()
    }
}
