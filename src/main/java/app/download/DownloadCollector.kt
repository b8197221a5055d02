/*
 * Routes manifest results from a flow by outcome: failures are reported to the owner as warnings,
 * loading states are ignored, and successes are handled according to the callback's playback mode.
 * In VOD mode a content key fetch runs with a name taken from the manifest URL, and any other mode
 * stores the manifest through the owner with a null second argument. A success does nothing when
 * the owner has no callback.
 */
package app.download

import android.net.Uri
import app.playback.KeyFetch
import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import response.ManifestDataResponse
import response.Resource
import sdk.callback.SegmentStatus

class DownloadCollector(private val owner: SdkLoader) : FlowCollector<Resource<ManifestDataResponse>> {
    /**
     * Delegates to processDownload, so the same handling serves both flow collection and direct
     * calls.
     */
    override suspend fun emit(value: Resource<ManifestDataResponse>) {
        processDownload(value)
    }

    suspend fun processDownload(result: Resource<ManifestDataResponse>) {
        when (result) {
            is Resource.Failure -> owner.reportError(
                result.error,
                EvbevexMessageType.Warning
            )

            is Resource.Loading -> Unit
            is Resource.Success -> {
                val data = result.data
                val loader = owner
                val callback = loader.callback
                if (callback != null) {
                    val isVod = when (callback.getPlaybackMode()) {
                        SegmentStatus.HLS_DOWNLOAD_STATUS_VOD -> true
                        else -> false
                    }
                    if (isVod) {
                        val fileName = Uri.parse(data.manifestUrl).lastPathSegment ?: ""
                        // Example: a last segment "abc_720.m3u8" becomes "abc_720" and then "abc".
                        // A URL with no path yields an empty name.
                        val cleanName = fileName.substringBefore(".").substringBefore("_")
                        val downloader = loader.downloadRepo
                        val baseUrl = callback.getBaseUrl()
                        // The fetch runs on the download repository's dispatcher, and this call
                        // suspends until it returns, so the next emitted value waits for it.
                        withContext(downloader.dispatcher) {
                            KeyFetch(downloader, baseUrl, cleanName, data).fetch()
                        }
                    } else {
                        loader.storeFile(data, null)
                    }
                }
            }
        }
    }
}
