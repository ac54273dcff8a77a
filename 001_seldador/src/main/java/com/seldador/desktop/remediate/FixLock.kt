/*
 * Runs a block while holding an exclusive OS file lock on fixes.lock in the journal's folder, so
 * processes writing the journal take turns.
 */
package com.seldador.desktop.remediate

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * One writer to the fix journal at a time, across processes.
 *
 * A `FileLock` on a file beside the journal is honoured across processes, and
 * it is released when the channel closes. If the journal's directory is
 * missing and cannot be made, the block runs without the lock.
 */
object FixLock {
    fun <T> hold(journal: File, block: () -> T): T {
        val dir = journal.absoluteFile.parentFile ?: return block()
        if (!dir.isDirectory && !dir.mkdirs()) return block()
        val lockFile = File(dir, "fixes.lock")
        // lock() waits until no other process holds the lock. Because the uses are nested, the
        // lock is released before the channel closes, even when the block throws.
        return FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { ch ->
            ch.lock().use { block() }
        }
    }
}
