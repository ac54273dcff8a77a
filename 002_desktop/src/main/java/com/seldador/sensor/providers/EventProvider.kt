package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/** One source of events on this machine (processes, connections or DNS names). */
interface EventProvider {
    /** Shown as the source on the Live protection screen. */
    val name: String

    /** Begins delivering events to [sink] from the provider's own thread; returns at once. */
    fun start(sink: (SensorEvent) -> Unit)

    /** Stops delivering and ends any program the provider started. Safe to call more than once. */
    fun stop()
}
