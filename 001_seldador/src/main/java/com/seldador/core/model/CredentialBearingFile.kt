package com.seldador.core.model

/** A config file holding what look like credentials, with how many matched. */
data class CredentialBearingFile(
    val path: String,
    val matches: Int
)
