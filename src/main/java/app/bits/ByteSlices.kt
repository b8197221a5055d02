package app.bits

import java.util.BitSet

/**
 * Reads the parts of a segment and of its decrypted header.
 */
object ByteSlices {
    /** The bytes from [from] up to, not including, [to]. */
    fun sliceBytes(bytes: ByteArray, from: Int, to: Int): ByteArray = bytes.copyOfRange(from, to)

    /** Whether the flag held in the bytes from [from] to [to] is set, that is not zero. */
    fun isFlagSet(bytes: ByteArray, from: Int, to: Int): Boolean = sliceBytes(bytes, from, to).any { it != 0.toByte() }

    /** The bit field that follows the 52 header bytes, bit i being bit i % 8 of byte i / 8. */
    fun toBitSet(header: ByteArray): BitSet = BitSet.valueOf(sliceBytes(header, HEADER_SIZE, header.size))

    /**
     * A header of exactly 52 bytes gives an empty bit set. A shorter one makes copyOfRange throw.
     */
    private const val HEADER_SIZE = 52
}
