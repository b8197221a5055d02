package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import message.ErrorCode
import response.Resource
import response.SegmentDataResponse

/**
 * Used as a flow catch handler: any throwable from the segment flow becomes one
 * SEGMENT_REQUEST_FAILED error.
 */
class ProcessingErrorLogger(private val owner: SdkLoader) {
    operator fun invoke(collector: FlowCollector<Resource<SegmentDataResponse>>, e: Throwable) {
        SdkLoader.reportError(owner, ErrorCode.SEGMENT_REQUEST_FAILED, EvbevexMessageType.Error)
    }
}
