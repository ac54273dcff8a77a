package com.seldador.desktop

import com.seldador.sensor.BehaviorEngine
import com.seldador.sensor.Enforcer
import com.seldador.sensor.SensorEvent
import com.seldador.sensor.WindowsElevation
import com.seldador.sensor.providers.DnsProvider
import com.seldador.sensor.providers.EventProvider
import com.seldador.sensor.providers.NetworkProvider
import com.seldador.sensor.providers.WindowsProcessProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Watches the machine it is running on: it wires the OS event sources into the
 * behaviour engine and streams detections as they happen.
 *
 * Nothing is observed until start() is called.
 */
class LiveProtectionController {

    private val _running = MutableStateFlow(false)
    val running = _running.asStateFlow()

    private val _elevated = MutableStateFlow<Boolean?>(null)
    /** null = not checked yet. False means the polling process provider is used. */
    val elevated = _elevated.asStateFlow()

    private val _providerName = MutableStateFlow("")
    val providerName = _providerName.asStateFlow()

    private val _counts = MutableStateFlow(LiveCounts())
    val counts = _counts.asStateFlow()

    private val _detections = MutableStateFlow<List<LiveDetection>>(emptyList())
    val detections = _detections.asStateFlow()

    /**
     * Whether Seldador acts on what it sees or only watches. Off by default.
     */
    private val _enforce = MutableStateFlow(false)
    val enforce = _enforce.asStateFlow()

    fun setEnforce(on: Boolean) {
        _enforce.value = on
    }

    // Created off the UI thread in start() and read by the provider callbacks
    // thereafter.
    @Volatile
    private var engine: BehaviorEngine? = null

    @Volatile
    private var providers: List<EventProvider> = emptyList()

    /**
     * Begin observing. No-op if already running. Returns immediately: setup
     * runs on a daemon thread.
     */
    @Synchronized
    fun start() {
        // Checked and set under the lock before the thread starts, so a second start() returns
        // here instead of launching another setup thread.
        if (_running.value) return
        _running.value = true

        Thread({
            val admin = WindowsElevation.isAdmin()
            _elevated.value = admin

            // The window of 600_000 ms is ten minutes, and the engine is capped at 8,192 events.
            val e = BehaviorEngine(windowMs = 600_000L, maxEvents = 8_192)
            // Kernel tracing when elevated, polling otherwise.
            val processTap = if (admin) WindowsProcessProvider.etw()
                             else WindowsProcessProvider.poll()
            val taps = listOf(processTap, NetworkProvider(), DnsProvider())
            _providerName.value = processTap.name

            // The sink runs on provider threads and reads the volatile engine each time, so after
            // stop() clears it events still bump the counts but produce no detections.
            val sink: (SensorEvent) -> Unit = { ev ->
                when (ev) {
                    is SensorEvent.ProcessStart -> _counts.update { it.copy(processes = it.processes + 1) }
                    is SensorEvent.NetworkConnect -> _counts.update { it.copy(connections = it.connections + 1) }
                    is SensorEvent.DnsQuery -> _counts.update { it.copy(dns = it.dns + 1) }
                    else -> {}
                }
                val fresh = engine?.observe(ev).orEmpty()
                if (fresh.isNotEmpty()) {
                    // Newest first, keeping at most 200 entries.
                    val wrapped = fresh.asReversed().map { d ->
                        LiveDetection(d, if (_enforce.value) Enforcer.enforce(d) else null)
                    }
                    // The batch is reversed and then prepended, so its last item ends up at index
                    // 0, and anything past 200 falls off the old end.
                    _detections.update { (wrapped + it).take(200) }
                }
            }

            // Both fields are assigned before any tap starts, so the first event already finds an
            // engine. Under the lock, so a stop() that came first (or a later start's thread) leaves
            // no taps running.
            synchronized(this) {
                if (!_running.value || providers.isNotEmpty()) return@Thread
                engine = e
                providers = taps
                taps.forEach { it.start(sink) }
            }
        }, "seldador-live-start").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stop() {
        // Providers are stopped before the engine is cleared, so events still in flight see a null
        // engine and are dropped.
        providers.forEach { it.stop() }
        providers = emptyList()
        engine = null
        _running.value = false
    }
}
