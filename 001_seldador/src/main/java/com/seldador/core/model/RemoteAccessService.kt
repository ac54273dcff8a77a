package com.seldador.core.model

/** A way in from the network, such as Remote Desktop or SSH. */
data class RemoteAccessService(
    val name: String,
    val enabled: Boolean,
    val port: Int,
    /** Sign-in is hardened (Network Level Authentication, or no password logins); null when unread. */
    val strongAuthRequired: Boolean? = null
)
