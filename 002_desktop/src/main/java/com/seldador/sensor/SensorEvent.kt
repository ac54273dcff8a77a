package com.seldador.sensor

/**
 * One thing a provider saw happen on this machine. [timeMs] is when it was seen (epoch millis);
 * the engine's window is measured on it.
 */
sealed interface SensorEvent {
    val timeMs: Long

    /**
     * A program started. [ancestors] are its parent, grandparent and so on, as far as they could
     * be read when it was seen; [commandLine] is empty where the OS does not show arguments.
     */
    data class ProcessStart(
        val pid: Long,
        val image: String,
        val commandLine: String,
        val ancestors: List<Ancestor>,
        override val timeMs: Long,
    ) : SensorEvent

    /** A process above a started one, with what it was running. */
    data class Ancestor(val pid: Long, val image: String, val commandLine: String)

    /** A new connection out of this machine; [pid] and [image] are null where no owner was found. */
    data class NetworkConnect(
        val pid: Long?,
        val image: String?,
        val remoteAddress: String,
        val remotePort: Int,
        override val timeMs: Long,
    ) : SensorEvent

    /** A name this machine looked up. */
    data class DnsQuery(val name: String, override val timeMs: Long) : SensorEvent
}
