package com.seldador.desktop.ui

import androidx.compose.runtime.MutableState
import com.seldador.desktop.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickFolderAndScan(state: AppState, owner: Long, pickingFolder: MutableState<Boolean>) {
    // Run the native folder dialog on an IO thread.
    val picked = withContext(Dispatchers.IO) { pickFolderNative(owner) }

    val folder = when (picked) {
        is Picked.Folder -> picked.file
        Picked.Cancelled -> null                  // user backed out
        // Cancelling skips the scan; only an unavailable native picker falls back to pickFolder().
        Picked.Unavailable -> pickFolder()        // fallback when the native picker is unavailable
    }

    // Clear picking state before starting the scan.
    pickingFolder.value = false

    // Scans only when a folder was chosen; picking state is cleared either way.
    if (folder != null) state.scanPhotos(folder)
}
