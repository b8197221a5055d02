package app.bits

import java.util.BitSet

/**
 * Writes a bit field back in the byte order [ByteSlices.toBitSet] reads.
 */
object BitSetCodec {
    /** The bit set's bytes, padded with zeros (or cut) to 128. */
    fun toPaddedBytes(bitSet: BitSet): ByteArray = bitSet.toByteArray().copyOf(128)
}
