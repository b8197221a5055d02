/*
 * Requests a manifest for a content id and reports the result through the owner's state flow.
 * fetch builds the call from the current session and partner id, then enqueues it. The callback
 * turns a non-empty text body into a ManifestDataResponse, which keeps the manifest text together
 * with its URL, content id, video type and the originating exchange. Any other outcome becomes a
 * Failure.
 */
package app.playback

import android.net.Uri
import com.evbevex.sdk.EvbevexSDK.EvbevexVideoType
import error.ErrorCode
import kotlinx.coroutines.flow.update
import response.ManifestDataResponse
import response.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import server.HttpExchange

internal class ContentFetch(
    private val owner: ManifestRepository,
    private val url: String,
    private val contentId: String,
    private val request: HttpExchange,
    private val videoType: EvbevexVideoType
) {
    fun fetch() {
        // An active session is required; without one, or if no call is produced, no request is
        // made and no state is emitted.
        owner.playbackState.session?.let { playbackSession ->
            val call = owner.api.fetchManifest(
                url = url,
                raUserId = playbackSession.apiKey,
                mvpdToken = owner.playbackState.partnerId,
                contentId = contentId,
                bitrate = "1080"
            )
            call?.enqueue(ContentFetchCallback(owner, request, url, contentId, videoType))
        }
    }

    private class ContentFetchCallback(
        private val owner: ManifestRepository,
        private val request: HttpExchange,
        private val url: String,
        private val contentId: String,
        private val videoType: EvbevexVideoType
    ) : Callback<String> {
        override fun onResponse(call: Call<String>, response: Response<String>) {
            val body = response.body()
            if (!body.isNullOrEmpty()) {
                owner.state.update {
                    Resource.Success(
                        ManifestDataResponse(
                            httpExchange = request,
                            manifestFile = body,
                            manifestUrl = url,
                            contentId = contentId,
                            videoType = videoType
                        )
                    )
                }
            } else {
                owner.state.update {
                    // A null or empty body lands here even when the status is 2xx; the error code
                    // comes from owner.mapError.
                    Resource.Failure(Throwable("Error, ${response.code()}"), null, owner.mapError(response))
                }
            }
        }

        override fun onFailure(call: Call<String>, e: Throwable) {
            owner.state.update {
                // Only the URL's last path segment labels the error; for example, a URL ending in
                // /master.m3u8 gives "master.m3u8 - " followed by the exception message.
                Resource.Failure(
                    Throwable("${Uri.parse(url).lastPathSegment ?: ""} - ${e.message}"),
                    null,
                    ErrorCode.CONTENT
                )
            }
        }
    }
}
