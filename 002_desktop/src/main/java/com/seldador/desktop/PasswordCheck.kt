package com.seldador.desktop

/**
 * One entry in a local password assessment: its label, whether it was
 * breached, whether it was reused in this session, and its length.
 */
data class PasswordCheck(
    val label: String,
    /** null when unknown. */
    val breached: Boolean?,
    val reusedInSession: Boolean,
    val length: Int,
)
