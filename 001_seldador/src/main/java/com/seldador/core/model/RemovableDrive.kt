package com.seldador.core.model

/** A plugged-in removable drive. */
data class RemovableDrive(
    /** Drive letter or mount point, e.g. "E:". */
    val letter: String,
    val label: String?,
    val fileSystem: String?,
    val sizeBytes: Long?,
    val encrypted: Boolean?
)
