package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import response.ContentKeyResponse
import response.Resource

/**
 * Collects the content key results: a failure is reported, a key is stored with its manifest.
 */
class DownloadProgressCollector(private val owner: SdkLoader) : FlowCollector<Resource<ContentKeyResponse>> {
    override suspend fun emit(value: Resource<ContentKeyResponse>) {
        // A StateFlow hands each new collector its current value, so the first value is often the
        // initial Loading, which is ignored here.
        when (value) {
            is Resource.Failure -> owner.reportError(value.error, EvbevexMessageType.Error)
            is Resource.Loading -> Unit
            is Resource.Success -> owner.storeFile(value.data.manifestData, value.data.contentKeyData)
        }
    }
}
