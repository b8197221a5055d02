/*
 * Records a named segment's bytes with its initial request time and a mutable total service time.
 */
package response

data class SegmentData(val name: String, val initRequestTime: Long, var totalServiceTime: Long, var segmentBytes: ByteArray)
