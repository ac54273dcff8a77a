/*
 * Exercises LinuxCollector's private line readers for listening sockets, shadow entries and
 * resolver settings. Each is called reflectively on a single input line, and the parsed value, or
 * null, is compared with what that line should yield.
 */
package com.seldador.desktop.collect

import com.seldador.core.model.ListeningPort
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * LinuxCollector's readers of tool and file text, fed given lines. They are private and the public
 * reads run the real tools, so they are reached by reflection.
 */
class LinuxCollectorTest {
    /**
     * Looks up a private method taking one String by name, makes it callable and invokes it on a
     * fresh LinuxCollector. The result is cast unchecked to T, so a mismatched T is not caught
     * here and surfaces only as a failed comparison.
     */
    private fun <T> parse(name: String, line: String): T? {
        val m = LinuxCollector::class.java.getDeclaredMethod(name, String::class.java).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return m.invoke(LinuxCollector(), line) as T?
    }

    @Test
    fun `ss -ltnH rows give address, port and process`() {
        assertEquals(ListeningPort("0.0.0.0", 2024), parse("listeningPort", "LISTEN 0      128     0.0.0.0:2024  0.0.0.0:*"))
        assertEquals(
            ListeningPort("[::]", 22, "sshd"),
            parse("listeningPort", "LISTEN 0 4096 [::]:22 [::]:* users:((\"sshd\",pid=812,fd=4))"),
        )
        assertEquals(ListeningPort("0.0.0.0", 80), parse("listeningPort", "LISTEN 0 511 *:80 *:*"))
        // A bracketed IPv6 address keeps its brackets; only the text after the last colon is read
        // as the port.
        assertEquals(
            ListeningPort("[::ffff:127.0.0.1]", 17270),
            parse("listeningPort", "LISTEN 0 50 [::ffff:127.0.0.1]:17270 *:*"),
        )
        assertEquals(null, parse<ListeningPort>("listeningPort", "LISTEN 0 50"))
        // A service name in place of a numeric port, like a row with too few columns, yields null
        // rather than an exception.
        assertEquals(null, parse<ListeningPort>("listeningPort", "LISTEN 0 50 0.0.0.0:http *:*"))
    }

    @Test
    fun `shadow lines name only accounts with an empty password field`() {
        assertEquals("guest", parse("passwordlessAccount", "guest::19000:0:99999:7:::"))
        // Locked or disabled password fields such as * and ! do not count as passwordless; a line
        // with no fields at all also gives null.
        assertEquals(null, parse<String>("passwordlessAccount", "daemon:*:19000:0:99999:7:::"))
        assertEquals(null, parse<String>("passwordlessAccount", "alice:!:19000:0:99999:7:::"))
        assertEquals(null, parse<String>("passwordlessAccount", "root"))
    }

    @Test
    fun `resolv conf nameserver lines give the address`() {
        assertEquals("10.255.255.53", parse("dnsServer", "nameserver 10.255.255.53"))
        assertEquals(null, parse<String>("dnsServer", "nameserver   "))
    }
}
