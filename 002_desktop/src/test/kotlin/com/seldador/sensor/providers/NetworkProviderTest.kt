/*
 * Feeds fixed text in the Linux /proc/net socket-table format and in netstat's table format to
 * NetworkProvider's parsers. It then checks which rows come out as outgoing connections. For the
 * proc table, parseProcNet reads the rows and outgoing filters them. netstat text goes through
 * parseNetstat alone, which yields only the kept rows. Results are compared in printed form, so
 * the tests also fix how each format's addresses and ports are decoded.
 */
package com.seldador.sensor.providers

import kotlin.test.Test
import kotlin.test.assertEquals

class NetworkProviderTest {

    @Test
    fun `socket tables give connections out, with addresses decoded, and leave out listeners and connections in`() {
        // The header line is kept, and only the leading newline is trimmed, so the parser must
        // skip the header itself.
        val tcp6 = """
  sl  local_address                         remote_address                        st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode
   0: 0000000000000000FFFF00000100007F:4376 00000000000000000000000000000000:0000 0A 00000000:00000000 00:00000000 00000000     0        0 13511 1 0000000054d6e48d 100 0 0 10 0
   1: 0000000000000000FFFF00000100007F:E1C8 0000000000000000FFFF00000100007F:4376 01 00000000:00000000 02:000AFA78 00000000     0        0 14240 2 0000000048cfb876 20 5 27 15 -1
   2: 0000000000000000FFFF00000100007F:4376 0000000000000000FFFF00000100007F:E1C8 01 00000000:00000000 00:00000000 00000000     0        0 15285 1 00000000e6a31e65 20 4 24 13 -1
   3: 0000000000000000FFFF00000100007F:87BE 0000000000000000FFFF00000100007F:4376 06 00000000:00000000 03:000011C9 00000000     0        0 0 3 0000000088c13066
   4: 000080FE00000000FF0200000100DEAC:C350 B80D0120000000000000000001000000:01BB 02 00000000:00000000 00:00000000 00000000  1000        0 777 1 0000000000000000 20 4 24 13 -1
""".trimStart('\n')
        // Only rows 1 and 4 survive, each owned by its inode. Row 0 has no remote end. Row 2's
        // local port is the one row 0 listens on, making it the far side of row 1. Row 3 is also
        // left out.
        val out = NetworkProvider.outgoing(NetworkProvider.parseProcNet(tcp6, "TCP"))
        assertEquals(
            listOf("127.0.0.1:17270 inode 14240", "2001:db8:0:0:0:0:0:1:443 inode 777"),
            out.map { "${it.remote}:${it.remotePort} inode ${it.owner}" },
        )
        // address also works on its own for a four-byte IPv4 entry, giving a host and port pair.
        assertEquals("192.168.1.20" to 631, NetworkProvider.address("1401A8C0:0277"))

        // Leading spaces and the header row are part of the input, as netstat prints them.
        val netstat = """
  Proto  Local Address          Foreign Address        State           PID
  TCP    0.0.0.0:445            0.0.0.0:0              LISTENING       4
  TCP    10.0.0.5:445           10.0.0.9:50211         ESTABLISHED     4
  TCP    10.0.0.5:50123         52.1.2.3:443           ESTABLISHED     5120
  TCP    10.0.0.5:50100         52.1.2.3:443           TIME_WAIT       0
  TCP    [::1]:50200            [::1]:5000             HERGESTELLT     7
  UDP    0.0.0.0:5353           *:*                                    1800
"""
        // Dropped are the listener, the connection into listened-on port 445, the TIME_WAIT row
        // and the UDP row. The HERGESTELLT row is kept, so the English state word is not the only
        // test. Here the owner is the pid column, and [::1] prints without brackets.
        assertEquals(
            listOf("52.1.2.3:443 pid 5120", "::1:5000 pid 7"),
            NetworkProvider.parseNetstat(netstat).map { "${it.remote}:${it.remotePort} pid ${it.owner}" },
        )
    }
}
