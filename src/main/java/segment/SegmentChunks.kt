/*
 * Tracks chunk counts and a byte buffer for a segment of known size.
 */
package segment

data class SegmentChunks(
    val segmentSize: Int,
    var totalChunks: Int,
    var encryptedChunks: Int,
    var unencryptedChunks: Int,
    var buffer: ByteArray,
) {
    /**
     * Starts with all counts at zero and an empty buffer.
     */
    constructor(segmentSize: Int) : this(segmentSize, 0, 0, 0, ByteArray(0))
}
