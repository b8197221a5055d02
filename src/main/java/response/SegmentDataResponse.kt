package response

import http.HttpExchange

internal data class SegmentDataResponse(
    val httpExchange: HttpExchange,
    val segmentData: SegmentData,
    val contentKey: ByteArray?,
)
