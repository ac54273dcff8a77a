package com.seldador.core.model

/**
 * Something set to start on its own: a Run key, a startup folder item, a Winlogon value, an
 * IFEO debugger or a scheduled task. Every property past the location is null when unread.
 */
data class AutoRunEntry(
    val name: String,
    /** Registry key, folder or task path the entry was found under. */
    val location: String,
    val command: String? = null,
    val signedByKnownVendor: Boolean? = null,
    /** What kind of starter it is, e.g. "Run key" or "Scheduled task". */
    val kind: String? = null,
    /** The target is a built-in system tool (rundll32, mshta, ...) that runs other code. */
    val viaSystemTool: Boolean? = null,
    /** The target file carries a downloaded-from-the-internet mark. */
    val fromInternet: Boolean? = null,
    val sha256: String? = null,
    /** False when the file the entry starts is gone. */
    val hasProgramFile: Boolean? = null,
    val matchesKnownMalware: Boolean? = null,
    /** The antivirus verdict on the file, e.g. "threat". */
    val antivirusVerdict: String? = null
)
