package com.seldador.desktop

import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketImpl
import java.net.SocketImplFactory
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

/**
 * Installs process-wide factories that refuse network access through
 * `java.net.Socket` and `java.net.URL`, and names what could not be
 * intercepted.
 */
object NoNetwork {

    @Volatile
    var installed = false
        private set

    /**
     * What the in-process factories could NOT intercept, named. After install
     * this always lists java.nio.channels, which has no runtime hook.
     */
    @Volatile
    var gaps: List<String> = emptyList()
        private set

    @Synchronized
    fun install() {
        // Both JDK factories can be set only once per JVM, so a repeat call must not try again.
        if (installed) return
        val uncovered = mutableListOf<String>()
        // A failure is recorded as a gap instead of aborting, so the URL factory is still
        // attempted.
        try { Socket.setSocketImplFactory(BlockingSocketImplFactory) } catch (e: Exception) {
            uncovered.add("java.net.Socket (${e::class.simpleName})")
        }
        try { URL.setURLStreamHandlerFactory(LocalOnlyUrlHandlerFactory) } catch (e: Exception) {
            uncovered.add("java.net.URL (${e::class.simpleName})")
        }
        // java.nio.channels has no runtime hook. Name it rather than imply
        // coverage.
        uncovered.add("java.nio.channels (not interceptable at runtime)")
        // The gaps are published before the installed flag, so a reader that sees installed ==
        // true also sees the final list.
        gaps = uncovered
        installed = true
    }

    /** Thrown at the attempt rather than silently failing at whoever made it. */
    class BlockedException(message: String) : SocketException(message)

    private object BlockingSocketImplFactory : SocketImplFactory {
        /**
         * One shared instance serves every socket because it holds no state.
         */
        override fun createSocketImpl(): SocketImpl = BlockedSocketImpl
    }

    private object BlockedSocketImpl : SocketImpl() {
        private fun blocked(): Nothing = throw BlockedException(
            "Seldador does not make network connections. Something in this " +
                "process tried to open a socket, which is a bug: please report it."
        )

        override fun create(stream: Boolean) = blocked()
        override fun connect(host: String?, port: Int) = blocked()
        override fun connect(address: InetAddress?, port: Int) = blocked()
        override fun connect(address: SocketAddress?, timeout: Int) = blocked()
        override fun bind(host: InetAddress?, lport: Int) = blocked()
        override fun listen(backlog: Int) = blocked()
        override fun accept(s: SocketImpl?) = blocked()
        override fun getInputStream() = blocked()
        override fun getOutputStream() = blocked()
        // Every abstract member fails rather than pretending a connection exists.
        override fun available() = blocked()
        /**
         * Close does not throw, so cleanup in finally or use blocks cannot replace the
         * BlockedException already thrown.
         */
        override fun close() { /* nothing was ever opened, so nothing to release */ }
        override fun sendUrgentData(data: Int) = blocked()
        /**
         * Options are dropped quietly, and the refusal comes from the I/O calls.
         */
        override fun setOption(optID: Int, value: Any?) { /* ignored */ }
        override fun getOption(optID: Int): Any = blocked()
    }

    /**
     * Hands a refusing handler to network URL schemes; any other scheme falls
     * through to the JDK's default handler.
     */
    private object LocalOnlyUrlHandlerFactory : URLStreamHandlerFactory {
        private val BLOCKED = setOf("http", "https", "ftp", "ftps", "ws", "wss", "mailto")

        /**
         * A null result hands the scheme to the JDK default, so file and jar URLs still work, and
         * lowercase() is locale-independent, so "HTTP" also matches.
         */
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol.lowercase() in BLOCKED) BlockedUrlHandler else null
    }

    private object BlockedUrlHandler : URLStreamHandler() {
        /**
         * A URL can still be built with a blocked scheme, and only opening a connection throws.
         */
        override fun openConnection(u: URL?): URLConnection = throw BlockedException(
            "Seldador does not fetch anything over the network. A component " +
                "tried to open $u, which is a bug: please report it."
        )
    }
}
