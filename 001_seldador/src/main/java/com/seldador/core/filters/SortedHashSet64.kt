/*
 * A set of strings kept only as sorted 64-bit keys, looked up by binary search. The file is the
 * magic "SH64", a version byte, a big-endian u32 count, then that many big-endian i64 keys in
 * strictly ascending order. Nothing about the strings can be read back from it.
 */
package com.seldador.core.filters

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Membership test for domain names and file hashes. A key is the first 8 bytes of the SHA-256
 * of the string's UTF-8 bytes; the string is hashed as given, so callers pass it already
 * normalised (lowercase domain without trailing dot, lowercase hex hash).
 */
class SortedHashSet64 private constructor(private val keys: LongArray) {

    fun contains(s: String): Boolean = keys.binarySearch(key64(s)) >= 0

    companion object {
        private val MAGIC = "SH64".toByteArray()
        private const val VERSION: Byte = 1
        private const val HEADER = 9

        /** Throws [IllegalArgumentException] on a wrong magic, version, length or ordering. */
        fun parse(bytes: ByteArray): SortedHashSet64 {
            require(bytes.size >= HEADER && bytes.copyOf(4).contentEquals(MAGIC)) { "not an SH64 table" }
            require(bytes[4] == VERSION) { "unknown SH64 version ${bytes[4]}" }
            val buf = ByteBuffer.wrap(bytes, 5, bytes.size - 5)
            val count = buf.int.toLong() and 0xFFFFFFFFL
            require(bytes.size.toLong() == HEADER + count * 8) { "SH64 length does not match its count $count" }
            val keys = LongArray(count.toInt()) { buf.long }
            for (i in 1 until keys.size) require(keys[i - 1] < keys[i]) { "SH64 keys out of order at $i" }
            return SortedHashSet64(keys)
        }

        /** Writes [items] in the format [parse] reads. Duplicates are kept once. */
        fun write(items: Iterable<String>): ByteArray {
            val keys = items.map(::key64).distinct().sorted()
            val buf = ByteBuffer.allocate(HEADER + keys.size * 8).put(MAGIC).put(VERSION).putInt(keys.size)
            keys.forEach { buf.putLong(it) }
            return buf.array()
        }

        private fun key64(s: String): Long =
            ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(s.toByteArray())).long
    }
}
