/*
 * Handles a request for a video URL by deriving a short content name from the URL. When the
 * playback state already holds a partner id, the video plays at once. Otherwise a partner token
 * fetch is started in the background, carrying the exchange, URL, name and type in a
 * ManifestDataResponse whose second field is null.
 */
package app.download

import android.net.Uri
import app.playback.PartnerTokenFetch
import com.evbevex.sdk.EvbevexSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import server.HttpExchange
import server.SourceCallback
import response.ManifestDataResponse

class VideoCacheCallback(
    private val url: String,
    private val owner: SdkLoader,
    private val type: EvbevexSDK.EvbevexVideoType,
    private val userId: String
) : SourceCallback {
    override fun onResult(httpExchange: HttpExchange) {
        val fileName = Uri.parse(url).lastPathSegment ?: ""
        // Example: a last segment "abc_720.m3u8" gives "abc". A URL without a path gives an empty
        // name.
        val cleanName = fileName.substringBefore(".").substringBefore("_")
        // Requires playbackState to be set; the !! throws if it is null.
        if (owner.playbackState!!.partnerId != null) {
            owner.playVideo(httpExchange, url, cleanName, type)
        } else {
            // A fresh scope is created for each call, so onResult returns before the fetch
            // completes. The fetch itself runs on the content repository's dispatcher.
            CoroutineScope(Dispatchers.IO).launch {
                val repository = owner.contentRepo
                val manifestData = ManifestDataResponse(httpExchange, null, url, cleanName, type)
                withContext(repository.dispatcher) {
                    PartnerTokenFetch(
                        repository,
                        userId,
                        cleanName,
                        manifestData
                    ).fetch()
                }
            }
        }
    }
}
