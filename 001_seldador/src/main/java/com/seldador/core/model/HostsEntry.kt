package com.seldador.core.model

/** One mapping in the hosts file. */
data class HostsEntry(
    val address: String,
    val host: String
)
