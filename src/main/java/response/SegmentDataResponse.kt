/*
 * Couples segment data and an optional content key with an HTTP exchange.
 */
package response

import server.HttpExchange

data class SegmentDataResponse(
    val httpExchange: HttpExchange,
    val segmentData: SegmentData,
    val contentKey: ByteArray?,
)
