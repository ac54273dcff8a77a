package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/**
 * A provider that reads the machine every [intervalMs] on its own daemon thread. What is there
 * at the first read ([baseline]) is not reported; each [poll] reports what is new since.
 */
abstract class PollingProvider(final override val name: String, private val intervalMs: Long) : EventProvider {
    /** The reading thread; cleared by [stop], which ends the loop even if a read swallowed the interrupt. */
    @Volatile
    private var thread: Thread? = null

    protected abstract fun baseline()

    protected abstract fun poll(emit: (SensorEvent) -> Unit)

    @Synchronized
    override fun start(sink: (SensorEvent) -> Unit) {
        if (thread != null) return
        val t = Thread({
            runCatching { baseline() }
            while (thread === Thread.currentThread()) {
                try {
                    Thread.sleep(intervalMs)
                    poll(sink)
                } catch (_: InterruptedException) {
                    break
                } catch (_: Exception) {
                    // One unreadable round is skipped; the next one reads afresh.
                }
            }
        }, "seldador-sensor-$name").apply { isDaemon = true }
        thread = t
        t.start()
    }

    @Synchronized
    override fun stop() {
        thread?.interrupt()
        thread = null
    }
}
