package com.seldador.desktop

/** Progress and counts of a photo location scan. */
data class PhotoScanState(
    val folder: String? = null,
    val scanning: Boolean = false,
    val scanned: Int = 0,
    val withLocation: Int = 0,
    val unreadable: Int = 0,
    val unsupported: Int = 0,
    val done: Boolean = false,
)
