package com.seldador.core.model

/** A certificate authority this device trusts. */
data class CaCertificate(
    val subject: String,
    val issuer: String,
    /** SHA-1 thumbprint, upper-case hex. */
    val thumbprint: String,
    /** Expiry date, when read. */
    val notAfter: String? = null,
    val expired: Boolean = false
)
