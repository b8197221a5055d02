/*
 * Obtains a partner token for the session and, on success, records the partner id, the token and a
 * playback mode in the owner's playbackState. It then emits the ManifestDataResponse it was given.
 * fetch picks one of two api calls depending on whether the session has a CDN URL, and the
 * callback parses the JSON body and writes the shared state.
 */
package app.playback

import com.google.gson.Gson
import error.ErrorCode
import kotlinx.coroutines.flow.update
import response.DataResponse
import response.ManifestDataResponse
import response.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sdk.callback.SegmentStatus

internal class PartnerTokenFetch(
    private val owner: ContentRepository,
    private val partnerId: String,
    private val sessionToken: String,
    private val request: ManifestDataResponse
) {
    fun fetch() {
        owner.playbackState.session?.let { playbackSession ->
            val call = if (playbackSession.cdnUrl.isEmpty()) {
                owner.api.createPartnerToken(
                    url = "${playbackSession.baseUrl}/token/create/partners/$partnerId",
                    raUserId = playbackSession.apiKey,
                    authBearer = sessionToken,
                    mvpdId = owner.idGenerator.nextId()
                )
            } else {
                owner.api.createPartnerTokenWithCdn(
                    url = "${playbackSession.baseUrl}/token/create/partners/$partnerId",
                    raUserId = playbackSession.apiKey,
                    authBearer = sessionToken,
                    mvpdId = owner.idGenerator.nextId(),
                    cdnUrl = playbackSession.cdnUrl
                )
            }
            call?.enqueue(PartnerTokenCallback(owner, partnerId, request))
        }
    }

    private class PartnerTokenCallback(
        private val owner: ContentRepository,
        private val partnerId: String,
        private val request: ManifestDataResponse
    ) : Callback<String> {
        override fun onResponse(call: Call<String>, response: Response<String>) {
            owner.state.update {
                val body = response.body()
                if (!body.isNullOrEmpty()) {
                    // The body must be JSON that matches DataResponse; its data field becomes the
                    // session token.
                    val json = Gson().fromJson(body, DataResponse::class.java)
                    owner.playbackState.partnerId = partnerId
                    owner.playbackState.sessionToken = json.data
                    // Playback mode derived from the session's service type
                    owner.playbackState.mode = when (owner.playbackState.session?.serviceType) {
                        "session-based-only" -> SegmentStatus.HLS_DOWNLOAD_STATUS_LIVE
                        "viv-only" -> SegmentStatus.HLS_DOWNLOAD_STATUS_EVENT
                        "session-plus-viv" -> SegmentStatus.HLS_DOWNLOAD_STATUS_VOD
                        else -> 4
                    }
                    Resource.Success(request)
                } else {
                    // A null or empty body leaves partnerId, sessionToken and mode as they were.
                    Resource.Failure(Throwable("Error"), null, owner.mapError(response))
                }
            }
        }

        override fun onFailure(call: Call<String>, e: Throwable) {
            owner.state.update {
                // A transport error also leaves the stored partner id and token unchanged.
                Resource.Failure(e, null, ErrorCode.TOKEN)
            }
        }
    }
}
