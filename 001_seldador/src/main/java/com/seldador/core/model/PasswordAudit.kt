package com.seldador.core.model

/** Counts from the password check. */
data class PasswordAudit(
    val checked: Int,
    val breached: Int,
    val reused: Int,
    val weak: Int
)
