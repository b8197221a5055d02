package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import message.ErrorCode
import response.ManifestDataResponse
import response.Resource

/**
 * Used as a flow catch handler: any throwable from the manifest flow becomes one
 * MANIFEST_REQUEST_FAILED error.
 */
class FlowErrorNotifier(private val owner: SdkLoader) {
    operator fun invoke(collector: FlowCollector<Resource<ManifestDataResponse>>, e: Throwable) {
        SdkLoader.reportError(owner, ErrorCode.MANIFEST_REQUEST_FAILED, EvbevexMessageType.Error)
    }
}
