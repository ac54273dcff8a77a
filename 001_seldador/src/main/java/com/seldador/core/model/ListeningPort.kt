package com.seldador.core.model

/** A port something listens on, with the address it is bound to. */
data class ListeningPort(
    val address: String,
    val port: Int,
    val process: String? = null
) {
    /** True unless bound to this computer only (loopback). */
    val isPubliclyBound: Boolean
        get() {
            val a = address.trim().removePrefix("[").removeSuffix("]").lowercase()
            return !(a == "localhost" || a == "::1" || a.startsWith("127.") || a.startsWith("::ffff:127."))
        }
}
