/*
 * Downloads one media segment and reports the result through the owner's state flow. fetch reads
 * the current session, gets a call from the owner's api and enqueues it. The callback fills the
 * shared SegmentData with its timing and bytes, copies the response headers onto the HttpExchange
 * and emits a Success that carries both along with the content key. An empty body or a transport
 * error is emitted as a Failure instead.
 */
package app.playback

import android.net.Uri
import error.ErrorCode
import kotlinx.coroutines.flow.update
import okhttp3.ResponseBody
import response.Resource
import response.SegmentData
import response.SegmentDataResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import server.HttpExchange

internal class ContentDownload(
    private val owner: SessionRepository,
    private val url: String,
    private val contentId: String,
    private val segmentData: SegmentData,
    private val startTime: Long,
    private val request: HttpExchange,
    private val contentKey: ByteArray?
) {
    fun fetch() {
        // If there is no active session, or the api returns no call, nothing is enqueued and
        // owner.state is left unchanged; serviceType falls back to "none" when the session has
        // none.
        owner.playbackState.session?.let { playbackSession ->
            val call = owner.api.downloadSegment(
                url = url,
                raUserId = playbackSession.apiKey,
                mvpdToken = owner.playbackState.partnerId,
                contentId = contentId,
                serviceType = playbackSession.serviceType ?: "none",
                bitrate = "1080"
            )
            call?.enqueue(ContentDownloadCallback(segmentData, startTime, owner, request, contentKey, url))
        }
    }

    private class ContentDownloadCallback(
        private val segmentData: SegmentData,
        private val startTime: Long,
        private val owner: SessionRepository,
        private val request: HttpExchange,
        private val contentKey: ByteArray?,
        private val url: String
    ) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val body = response.body()
            // contentLength() is -1 when the server sends no length, so such a response also takes
            // the failure branch.
            if (body != null && body.contentLength() > 0) {
                // The time runs from the caller's startTime until the response arrives, and it is
                // taken before the body is read.
                segmentData.totalServiceTime = System.currentTimeMillis() - startTime
                segmentData.segmentBytes = body.bytes()
                // Only the first value of each header name is copied, so a repeated header keeps
                // just one entry on the exchange.
                response.headers().toMultimap().forEach { request.addHeader(it.key, it.value.first()) }
                owner.state.update {
                    Resource.Success(
                        SegmentDataResponse(
                            httpExchange = request,
                            segmentData = segmentData,
                            contentKey = contentKey
                        )
                    )
                }
            } else {
                owner.state.update {
                    Resource.Failure(
                        Throwable("Error $url, ${response.code()} - body null or without content"),
                        null,
                        owner.mapError(response)
                    )
                }
            }
        }

        override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
            owner.state.update {
                Resource.Failure(
                    Throwable("${Uri.parse(url).lastPathSegment ?: ""} - ${e.message}"),
                    null,
                    ErrorCode.SEGMENT
                )
            }
        }
    }
}
