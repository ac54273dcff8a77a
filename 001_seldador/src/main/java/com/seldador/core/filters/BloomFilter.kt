/*
 * A Bloom filter over passwords. The file is the magic "BLM1", a byte k (hashes per item), a
 * big-endian u64 m (bits), then ceil(m / 8) bytes of bits, bit i at byte i / 8, mask 1 shl (i % 8).
 */
package com.seldador.core.filters

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Breached-password lookup. [contains] is never wrong about a listed password and wrong about
 * an unlisted one only at the filter's false-positive rate. Bit j of an item is
 * (h1 + j * h2) mod m, unsigned, where h1 and h2 are the first two 64-bit words of the SHA-256
 * of its UTF-8 bytes (h2 made odd). The password is not normalised.
 */
class BloomFilter private constructor(private val k: Int, private val m: Long, private val bits: ByteArray) {

    fun contains(password: String): Boolean = indexes(password, k, m).all { i ->
        bits[(i ushr 3).toInt()].toInt() and (1 shl (i and 7).toInt()) != 0
    }

    companion object {
        private val MAGIC = "BLM1".toByteArray()
        private const val HEADER = 13

        /** Throws [IllegalArgumentException] on a wrong magic, k, m or length. */
        fun parse(bytes: ByteArray): BloomFilter {
            require(bytes.size >= HEADER && bytes.copyOf(4).contentEquals(MAGIC)) { "not a BLM1 filter" }
            val k = bytes[4].toInt()
            val m = ByteBuffer.wrap(bytes, 5, 8).long
            require(k in 1..32 && m > 0) { "BLM1 header out of range (k=$k, m=$m)" }
            require(bytes.size.toLong() - HEADER == (m + 7) / 8) { "BLM1 length does not match m=$m" }
            return BloomFilter(k, m, bytes.copyOfRange(HEADER, bytes.size))
        }

        /** Writes [items] in the format [parse] reads: 16 bits and 8 hashes per item. */
        fun write(items: Collection<String>): ByteArray {
            val k = 8
            val m = maxOf(64L, items.size * 16L)
            val bits = ByteArray(((m + 7) / 8).toInt())
            items.forEach { item ->
                indexes(item, k, m).forEach { i -> bits[(i ushr 3).toInt()] = (bits[(i ushr 3).toInt()].toInt() or (1 shl (i and 7).toInt())).toByte() }
            }
            return ByteBuffer.allocate(HEADER + bits.size).put(MAGIC).put(k.toByte()).putLong(m).put(bits).array()
        }

        private fun indexes(item: String, k: Int, m: Long): List<Long> {
            val digest = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(item.toByteArray()))
            val h1 = digest.long
            val h2 = digest.long or 1L
            return List(k) { j -> java.lang.Long.remainderUnsigned(h1 + j * h2, m) }
        }
    }
}
