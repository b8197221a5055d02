package app.download

import kotlinx.coroutines.flow.FlowCollector
import response.ManifestDataResponse
import response.Resource

/**
 * Collects the partner token results: each one goes through [ResultHandler].
 */
class KeyRepository(private val owner: SdkLoader) : FlowCollector<Resource<ManifestDataResponse>> {
    override suspend fun emit(value: Resource<ManifestDataResponse>) {
        // A new ResultHandler is made for each result and invoked at once.
        ResultHandler(value, owner)()
    }
}
