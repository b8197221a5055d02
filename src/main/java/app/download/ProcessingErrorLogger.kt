/*
 * Matches the shape of a flow catch action: any throwable from a segment flow is reported as
 * SEGMENT_REQUEST_FAILED at error level, and nothing is emitted into the collector.
 */
package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import error.ErrorCode
import response.Resource
import response.SegmentDataResponse

class ProcessingErrorLogger(private val owner: SdkLoader) : suspend (FlowCollector<Resource<SegmentDataResponse>>, Throwable) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Resource<SegmentDataResponse>>, e: Throwable) {
        owner.reportError(ErrorCode.SEGMENT_REQUEST_FAILED, EvbevexMessageType.Error)
    }
}
