package com.seldador.core.model

/** A running program's file. Every property past the path is null when unread. */
data class ProcessImage(
    val name: String,
    val path: String,
    /** Signature status text, e.g. "Valid" or "NotSigned". */
    val signatureStatus: String? = null,
    /** The system program name this one poses as, running from outside that program's home. */
    val masqueradingAs: String? = null,
    /** The file carries a downloaded-from-the-internet mark. */
    val fromInternet: Boolean? = null,
    val sha256: String? = null,
    val matchesKnownMalware: Boolean? = null,
    /** The antivirus verdict on the file, e.g. "threat". */
    val antivirusVerdict: String? = null
)
