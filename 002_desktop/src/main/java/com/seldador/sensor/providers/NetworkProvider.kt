package com.seldador.sensor.providers

import com.seldador.desktop.collect.Shell
import com.seldador.sensor.SensorEvent
import java.io.File
import java.net.InetAddress
import java.nio.file.Files

/**
 * New connections this machine opens, read once a second without opening a socket:
 *
 *  - Linux: the kernel's socket tables `/proc/net/tcp`, `tcp6`, `udp` and `udp6`; the owning
 *    process is found by the socket's inode under `/proc/<pid>/fd`.
 *  - Windows: `netstat -ano`.
 *  - macOS: nothing is read yet, so no connections are reported.
 *
 * A connection to a port this machine listens on is someone else's connection in, and is left out.
 */
class NetworkProvider : PollingProvider("Connections", 1_000L) {

    /** One socket: local and remote address and port, and its [owner]: the inode on Linux, the pid on Windows. */
    internal data class Conn(
        val protocol: String, val local: String, val localPort: Int,
        val remote: String, val remotePort: Int, val owner: Long,
    )

    private var known: Set<Conn> = emptySet()

    override fun baseline() {
        known = read().toSet()
    }

    override fun poll(emit: (SensorEvent) -> Unit) {
        val now = read()
        val fresh = now.filter { it !in known }
        known = now.toSet()
        if (fresh.isEmpty()) return
        val at = System.currentTimeMillis()
        val pids = if (WINDOWS) emptyMap() else pidsOf(fresh.mapTo(HashSet()) { it.owner })
        fresh.forEach { s ->
            val pid = if (WINDOWS) s.owner.takeIf { it > 0 } else pids[s.owner]
            val image = pid?.let { ProcessHandle.of(it).flatMap { h -> h.info().command() }.orElse(null) }
            emit(SensorEvent.NetworkConnect(pid, image, s.remote, s.remotePort, at))
        }
    }

    /** Outgoing connections open now. */
    private fun read(): List<Conn> = when {
        WINDOWS -> Shell.stdout("netstat", "-ano", timeoutSeconds = 10)?.let { parseNetstat(it) }.orEmpty()
        File("/proc/net/tcp").exists() -> listOf("tcp", "tcp6", "udp", "udp6").flatMap { f ->
            runCatching { parseProcNet(File("/proc/net/$f").readText(), f.removeSuffix("6").uppercase()) }.getOrDefault(emptyList())
        }.let(::outgoing)
        else -> emptyList()
    }

    /** Which process holds each socket inode, by the `socket:[inode]` links under `/proc/<pid>/fd`. */
    private fun pidsOf(inodes: Set<Long>): Map<Long, Long> {
        val found = HashMap<Long, Long>()
        for (dir in File("/proc").listFiles().orEmpty()) {
            val pid = dir.name.toLongOrNull() ?: continue
            for (fd in File(dir, "fd").listFiles().orEmpty()) {
                val link = runCatching { Files.readSymbolicLink(fd.toPath()).toString() }.getOrNull() ?: continue
                val inode = link.removePrefix("socket:[").removeSuffix("]").toLongOrNull() ?: continue
                if (inode in inodes) found[inode] = pid
            }
            if (found.size == inodes.size) break
        }
        return found
    }

    internal companion object {
        private val WINDOWS = System.getProperty("os.name").orEmpty().lowercase().contains("win")

        /** TCP established or connecting, UDP connected. */
        private val CONNECTED = setOf("01", "02")

        /**
         * Connected sockets in a `/proc/net/{tcp,udp}[6]` table; a listening TCP socket is kept with
         * remote port 0 so [outgoing] can tell connections in from connections out.
         */
        fun parseProcNet(text: String, protocol: String): List<Conn> = text.lineSequence().drop(1).mapNotNull { line ->
            val f = line.trim().split(Regex("\\s+"))
            if (f.size < 10) return@mapNotNull null
            val (local, localPort) = address(f[1])
            val (remote, remotePort) = address(f[2])
            val listening = protocol == "TCP" && f[3] == "0A"
            if (!listening && f[3] !in CONNECTED) return@mapNotNull null
            Conn(protocol, local, localPort, remote, if (listening) 0 else remotePort, f[9].toLongOrNull() ?: 0)
        }.toList()

        /** `0100007F:0277` → 127.0.0.1, 631; IPv6 tables hold four little-endian 32-bit words. */
        fun address(hex: String): Pair<String, Int> {
            val (host, port) = hex.split(':')
            val bytes = host.chunked(8).flatMap { word -> word.chunked(2).map { it.toInt(16).toByte() }.reversed() }
            return InetAddress.getByAddress(bytes.toByteArray()).hostAddress to port.toInt(16)
        }

        /** `netstat -ano` rows: protocol, local, remote, [state,] pid; state words are not read, as Windows translates them. */
        fun parseNetstat(text: String): List<Conn> = outgoing(text.lineSequence().mapNotNull { line ->
            val f = line.trim().split(Regex("\\s+"))
            if (f.size < 5 || f[0] != "TCP") return@mapNotNull null
            val (local, localPort) = endpoint(f[1]) ?: return@mapNotNull null
            val (remote, remotePort) = endpoint(f[2]) ?: return@mapNotNull null
            // A closed connection waiting out its timer belongs to no process (pid 0).
            val pid = f.last().toLongOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            Conn("TCP", local, localPort, remote, remotePort, pid)
        }.toList())

        private fun endpoint(s: String): Pair<String, Int>? {
            val port = s.substringAfterLast(':').toIntOrNull() ?: return null
            return s.substringBeforeLast(':').removePrefix("[").removeSuffix("]") to port
        }

        /** Leaves out listening sockets and connections that came in to a listening port. */
        fun outgoing(sockets: List<Conn>): List<Conn> {
            val listening = sockets.filter { it.remotePort == 0 }.mapTo(HashSet()) { it.protocol to it.localPort }
            return sockets.filter { it.remotePort != 0 && (it.protocol to it.localPort) !in listening }
        }
    }
}
