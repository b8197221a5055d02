/*
 * Matches the shape of a flow catch action: any throwable from a content key flow is reported as
 * CONTENT_KEY_REQUEST_FAILED at error level, and nothing is emitted.
 */
package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import error.ErrorCode
import response.ContentKeyResponse
import response.Resource

class FlowErrorLogger(private val owner: SdkLoader) : suspend (FlowCollector<Resource<ContentKeyResponse>>, Throwable) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Resource<ContentKeyResponse>>, e: Throwable) {
        owner.reportError(ErrorCode.CONTENT_KEY_REQUEST_FAILED, EvbevexMessageType.Error)
    }
}
