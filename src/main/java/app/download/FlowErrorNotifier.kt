/*
 * Matches the shape of a flow catch action: any throwable from a manifest flow is reported as
 * MANIFEST_REQUEST_FAILED at error level, and the exception itself is dropped.
 */
package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import error.ErrorCode
import response.ManifestDataResponse
import response.Resource

class FlowErrorNotifier(private val owner: SdkLoader) : suspend (FlowCollector<Resource<ManifestDataResponse>>, Throwable) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<Resource<ManifestDataResponse>>, e: Throwable) {
        owner.reportError(ErrorCode.MANIFEST_REQUEST_FAILED, EvbevexMessageType.Error)
    }
}
